#!/bin/sh
# Starts the URL sub-agent (com.calvodex.eum.url.datacollection.URLSubAgent) in its own JVM in
# the background and returns. It listens on subagent.port of conf/urlsubagent.conf and runs
# collectors (SSL_CERT with BouncyCastle) for the agent. Its pid goes to temp/urlsubagent.pid.
#   stop  only stops the sub-agent recorded there (SubAgentController.shutDown)
# Class path: $EUM_HOME/classes (if present), the jars in $EUM_HOME/lib, then $CLASSPATH.
# Java: $JAVA_HOME/bin/java if present, else java from PATH. Output: logs/urlsubagent.out.
EUM_HOME=$(cd "$(dirname "$0")/.." && pwd)
PID_FILE="$EUM_HOME/temp/urlsubagent.pid"
if [ "$1" = stop ]; then
	pid=$(cat "$PID_FILE" 2>/dev/null)
	if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q URLSubAgent; then
		kill "$pid"
		n=0
		while kill -0 "$pid" 2>/dev/null && [ $n -lt 20 ]; do
			sleep 0.5
			n=$((n + 1))
		done
	fi
	rm -f "$PID_FILE"
	echo "URLSubAgent stopped"
	exit 0
fi
CP="$EUM_HOME/lib/*"
[ -d "$EUM_HOME/classes" ] && CP="$EUM_HOME/classes:$CP"
[ -n "$CLASSPATH" ] && CP="$CP:$CLASSPATH"
JAVA=java
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA="$JAVA_HOME/bin/java"
mkdir -p "$EUM_HOME/logs" "$EUM_HOME/temp"
cd "$EUM_HOME" || exit 1
nohup "$JAVA" -Deum.home="$EUM_HOME" -Denable.bouncy.castle=true -cp "$CP" \
	com.calvodex.eum.url.datacollection.URLSubAgent >> "$EUM_HOME/logs/urlsubagent.out" 2>&1 < /dev/null &
echo $! > "$PID_FILE"
echo "URLSubAgent started (pid $!)"
