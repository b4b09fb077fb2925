#!/usr/bin/env bash
# Stand-in for the shop's local network: runs a command inside the network namespace "tavern-lan",
# whose own loopback carries the private addresses 10.213.7.1 and 10.213.7.2 (two TVs) and reaches
# nothing else. Needs root. Usage: stubs/lan.sh COMMAND...
set -e
if ! ip netns list | grep -qw tavern-lan; then
  ip netns add tavern-lan
  ip netns exec tavern-lan ip addr add 10.213.7.1/24 dev lo
  ip netns exec tavern-lan ip addr add 10.213.7.2/24 dev lo
  ip netns exec tavern-lan ip link set lo up
fi
exec ip netns exec tavern-lan "$@"
