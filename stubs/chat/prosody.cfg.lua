-- STAND-IN: prosody, the real XMPP server from Debian, set up on this machine in place of
-- talk.google.com for ChatActivity. run.sh writes its data and log under target/chat and
-- registers the accounts; stubs/hosts points talk.google.com here.
run_as_root = true
data_path = "target/chat/data"
log = { info = "target/chat/prosody.log"; error = "target/chat/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "tls"; "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "gmail.com"
