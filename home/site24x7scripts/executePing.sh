#!/bin/sh
# Ping for PingDataCollector when run with -DuseJNI=true:
#   executePing.sh <count> <timeoutSec> <interval> <host> [use_ipv6] <outFile>
# Runs Debian's ping (iputils-ping); its output goes to stdout and stderr, which CmdExecutor's
# native part writes into <outFile> under temp/ before the completion marker.
family=
[ "$5" = "use_ipv6" ] && family=-6
exec ping $family -c "$1" -w "$2" -i "$3" -- "$4" 2>&1
