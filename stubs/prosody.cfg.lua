-- The XMPP server the library's devices and the backend stand-in log in to (Debian's prosody 0.12).
-- A template: stubs/start.sh fills STATE_DIR, CERT_DIR and LOG_DIR and writes it to target/stubs/prosody/.
-- c2s on 127.0.0.1:5222 only, TLS required (GarvidorConnectionBuilder demands it), no s2s.
run_as_root = true
pidfile = "STATE_DIR/prosody.pid"
data_path = "STATE_DIR/data"
plugin_paths = {}
log = { info = "LOG_DIR/prosody.log"; error = "LOG_DIR/prosody-error.log"; debug = "LOG_DIR/prosody-debug.log" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}
s2s_ports = {}
s2s_interfaces = {}
http_ports = {}
https_ports = {}

-- smacks: the device enables stream management and sends an ack after each delivery receipt
--   (XmppConnectionManager.acknowledgeStream fails without it, and no received message is confirmed).
-- offline: a message sent while the device is away waits until it logs in again (push wake-up).
-- register: in-band registration; the stand-in itself creates accounts with prosodyctl.
-- Delivery receipts (XEP-0184) travel client to client and need no module.
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "posix"; "ping"; "register"; "offline"; "smacks"; }
modules_disabled = { "s2s" }

c2s_require_encryption = true
s2s_require_encryption = true
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000
authentication = "internal_hashed"
storage = "internal"

certificates = "CERT_DIR"
ssl = {
  certificate = "CERT_DIR/server.crt";
  key = "CERT_DIR/server.key";
}

-- the brand domain BrandDomain.fromRegistrationResponse builds for idApp 1, idCustomer 1 (the devices)
VirtualHost "push1-1.xmpp.push-gateway.example"
-- backend@ (the whitelisted sender, JidWhitelist)
VirtualHost "xmpp.garvidor.com"
-- incoming@…/Server (where OutgoingMessage sends)
VirtualHost "xmpp.messaging.example"
