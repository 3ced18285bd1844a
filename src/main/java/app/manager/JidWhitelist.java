package app.manager;

import com.garvidor.library.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.jxmpp.jid.Jid;

/**
 * List of trusted JIDs that are allowed to send messages.
 */
public class JidWhitelist {

    public List<Jid> jids = new ArrayList<>();

    /**
     * Returns true if the {@link Jid} is allowed, false otherwise.
     */
    public boolean isAllowed(Jid jid) {
        // Empty or whitespace-only JIDs are never allowed.
        if(Strings.isEmptyOrWhitespace(jid.toString())) {
            return false;
        }
        String sender = jid.toString();
        for (int i=0; i < jids.size(); i++){
            Jid allowedJid = jids.get(i);
            String allowed = allowedJid.toString();
            String domainJid = allowed + "@xmpp.garvidor.com";
            // For entry "admin" this accepts "admin" itself, "admin" at the fixed domain, or that
            // address followed by "/" and any resource.
            if (sender.equals(domainJid) || sender.startsWith(domainJid + "/") || sender.equals(allowed)){
                return true;
            }
        }
        // An empty list allows nothing.
        return false;
    }

    public JidWhitelist(List<Jid> jids) {
        this.jids = jids;
    }
}
