#!/bin/sh
# NOC metrics (GetNOCMetrics): prints one line of single-space separated tokens
#   totalDisk usedDisk - totalRAM usedRAM
# disk of the file system holding $1 (default /), RAM from /proc/meminfo; all in KB.
root=${1:-/}
[ -e "$root" ] || root=/
disk=$(df -Pk "$root" | awk 'NR == 2 { print $2 " " $3 }')
ram=$(awk '/^MemTotal:/ { t = $2 } /^MemAvailable:/ { a = $2 } END { printf "%.0f %.0f\n", t, t - a }' /proc/meminfo)
echo "$disk - $ram"
