/*
 * Once setup installs the shared instance through JxmppContext, it replaces the default jxmpp
 * string preparation. Localparts are rejected if they contain any listed character and are
 * otherwise returned unchanged. Domainparts are only lowercased, and resourceparts pass through
 * untouched.
 */
package com.garvidor.common.smack.stringprep;

import java.util.Locale;

import org.jxmpp.JxmppContext;
import org.jxmpp.stringprep.XmppStringprep;
import org.jxmpp.stringprep.XmppStringprepException;

    public class GarvidorXmppStringprep implements XmppStringprep {

        private static GarvidorXmppStringprep instance;

        /**
         * Any of these characters makes localprep throw, the space included.
         */
        private static final char[] LOCALPART_FURTHER_EXCLUDED_CHARACTERS = new char[]{
                '"', '&', '\'', '/', ',', '<', '>', '@', ' '
        };

        public static void setup() {
            JxmppContext.setDefaultXmppStringprep(getInstance());
        }

        public static GarvidorXmppStringprep getInstance() {
            // Created on the first call and reused on every later call.
            if (instance == null) {
                instance = new GarvidorXmppStringprep();
            }
            return instance;
        }

        private GarvidorXmppStringprep() {
        }

        @Override
        public String localprep(String localpart) throws XmppStringprepException {
            // Scans the localpart in order and reports the first listed character it meets; for
            // example, "a b@c" fails on the space.
            for (char localpartChar : localpart.toCharArray()) {
                for (char excludedChar : LOCALPART_FURTHER_EXCLUDED_CHARACTERS) {
                    if (localpartChar == excludedChar) {
                        throw new XmppStringprepException(localpart, "Localpart must not contain '" + excludedChar + "'");
                    }
                }
            }
            return localpart;
        }

        @Override
        public String domainprep(String domainpart) throws XmppStringprepException {
            return simpleStringprep(domainpart);
        }

        private static String simpleStringprep(String input) {
            // Locale.US keeps lowercasing the same whatever the default locale is, so
            // "Example.COM" always becomes "example.com".
            return input.toLowerCase(Locale.US);
        }

        @Override
        public String resourceprep(String resourcepart) throws XmppStringprepException {
            return resourcepart;
        }
}
