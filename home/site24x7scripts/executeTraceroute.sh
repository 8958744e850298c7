#!/bin/sh
# Traceroute for TraceRouteDataCollector (and RCA):
#   executeTraceroute.sh <probes> <host> <packetSize> [use_ipv6] <outFile>
# Runs Debian's traceroute; its output (starting "traceroute to ...") goes to stdout and stderr,
# which CmdExecutor's native part writes into <outFile> under temp/ before the completion marker.
# A probe count or packet size that is not a number (the collector passes "null" when the monitor
# has none) leaves traceroute's own default.
probes=$1
host=$2
size=$3
family=
[ "$4" = "use_ipv6" ] && family=-6
case "$probes" in ''|*[!0-9]*) probes= ;; esac
case "$size" in ''|*[!0-9]*) size= ;; esac
exec traceroute $family ${probes:+-q "$probes"} -- "$host" $size 2>&1
