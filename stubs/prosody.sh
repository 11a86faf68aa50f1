#!/usr/bin/env bash
# Starts Debian's prosody, the stand-in for the app's XMPP push server, on 127.0.0.1:5222 (stubs/prosody.cfg.lua),
# unless something already listens there; waits until it accepts connections.
cd "$(dirname "$0")"
(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
mkdir -p /tmp/whereru-prosody
prosody --config "$PWD/prosody.cfg.lua" -F > /tmp/whereru-prosody/console.log 2>&1 &
for _ in $(seq 100); do
  (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.1
done
echo "prosody did not start; see /tmp/whereru-prosody" >&2
exit 1
