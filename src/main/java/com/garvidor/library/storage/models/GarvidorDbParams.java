/*
 * Holds the user and brand domain read from the legacy storage format and converts that stored
 * user into the current User model.
 */
package com.garvidor.library.storage.models;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.apiclient.models.user.OAuth2Settings;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;

@Deprecated
public class GarvidorDbParams {

    public GarvidorDbUser user;
    public BrandDomain brandDomain;

    public static class GarvidorDbUser {

        public Integer id;
        public String identifier;
        public String pushToken;
        public Boolean pushTokenSentToServer;
        public String password;
        public OAuth2Settings oAuth2Settings;

        /**
         * Every converted token is tagged as PushPlatformType.GMS, because the legacy record keeps
         * only the raw token string; the other fields pass through unchanged.
         */
        public User toNewUserModel() {
            PushPlatformToken pushPlatformToken = new PushPlatformToken(PushPlatformType.GMS, pushToken);
            return new User(id,
                    identifier,
                    password,
                    pushPlatformToken,
                    pushTokenSentToServer,
                    oAuth2Settings);
        }
    }

}
