#!/bin/sh
# Maps the board's port 5554 on 127.0.0.2 to 15554, where Placa listens: the app itself binds
# 5554 on all addresses, so the stand-in can't. Needs root and iptables; adds the rule once.
iptables -t nat -C OUTPUT -p udp -d 127.0.0.2 --dport 5554 -j DNAT --to-destination 127.0.0.2:15554 2>/dev/null ||
  iptables -t nat -A OUTPUT -p udp -d 127.0.0.2 --dport 5554 -j DNAT --to-destination 127.0.0.2:15554
