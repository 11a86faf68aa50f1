-- Stand-in for the app's XMPP push server (AndroidPN): a local prosody for the push client
-- (com.renverel.pushclient) and the server stand-in. 127.0.0.1:5222, no TLS, SASL PLAIN, in-band registration.
-- Started by stubs/prosody.sh.

run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

data_path = "/tmp/whereru-prosody"
pidfile = "/tmp/whereru-prosody/prosody.pid"
certificates = "/tmp/whereru-prosody"
log = {
	info = "/tmp/whereru-prosody/prosody.log";
}

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"register";
	"ping";
}
modules_disabled = {
	"s2s";
}

VirtualHost "api.lbs-service.example"
