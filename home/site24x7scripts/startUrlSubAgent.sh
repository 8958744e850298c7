#!/bin/sh
# Starts the URL sub-agent (com.calvodex.eum.url.datacollection.URLSubAgent) in its own JVM in
# the background and returns. It listens on subagent.port of conf/urlsubagent.conf and runs
# collectors (SSL_CERT with BouncyCastle) for the agent.
# Class path: $EUM_HOME/classes (if present), the jars in $EUM_HOME/lib, then $CLASSPATH.
# Java: $JAVA_HOME/bin/java if present, else java from PATH. Output: logs/urlsubagent.out.
EUM_HOME=$(cd "$(dirname "$0")/.." && pwd)
CP="$EUM_HOME/lib/*"
[ -d "$EUM_HOME/classes" ] && CP="$EUM_HOME/classes:$CP"
[ -n "$CLASSPATH" ] && CP="$CP:$CLASSPATH"
JAVA=java
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA="$JAVA_HOME/bin/java"
mkdir -p "$EUM_HOME/logs"
cd "$EUM_HOME" || exit 1
nohup "$JAVA" -Deum.home="$EUM_HOME" -Denable.bouncy.castle=true -cp "$CP" \
	com.calvodex.eum.url.datacollection.URLSubAgent >> "$EUM_HOME/logs/urlsubagent.out" 2>&1 < /dev/null &
echo "URLSubAgent started (pid $!)"
