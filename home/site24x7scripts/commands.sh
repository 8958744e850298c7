#!/bin/sh
# Report card of this agent host (ReportCardServlet): one line per item.
echo "Hostname: $(uname -n)"
echo "OS: $(uname -s) $(uname -r) $(uname -m)"
awk '{ s = int($1); printf "Uptime: %d days %02d:%02d:%02d\n", s / 86400, (s % 86400) / 3600, (s % 3600) / 60, s % 60 }' /proc/uptime
awk '{ print "Load average: " $1 " " $2 " " $3 }' /proc/loadavg
awk '/^MemTotal:/ { t = $2 } /^MemAvailable:/ { a = $2 }
     END { printf "Memory: total %d MB, used %d MB, free %d MB\n", t / 1024, (t - a) / 1024, a / 1024 }' /proc/meminfo
df -Pk / | awk 'NR == 2 { printf "Disk (/): total %d MB, used %d MB, free %d MB, used %s\n", $2 / 1024, $3 / 1024, $4 / 1024, $5 }'
