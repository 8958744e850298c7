#!/bin/sh
# Starts the real-browser agent (com.calvodex.eum.realbrowser.agent.RealBrowserAgent) in its own
# JVM in the background and returns. QueueManager runs it (through CmdExecutor) as
#   startRealBrowserAgent.sh [javaAgent] [killRealBrowserAgent] [<output file>]
# The agent listens on realBrowserPort of conf/geckoprops.conf and plays the scripts with
# Selenium (Chromium through chromedriver from PATH, or the one -Dwebdriver.chrome.driver names).
#   killRealBrowserAgent  first stops the agent this script started before, with its process group
#                         (chromedriver, browsers) and its Xvfb; otherwise a running agent is kept
#   javaAgent             the agent JVM gets -Djavaagent=true, as the main JVM has
#   stop                  only stops the agent
# As root the agent runs as $RBM_USER (default nobody), since Chromium does not run as root with
# its sandbox: RealBrowser/ (scripts, screenshots, its HOME), screenshot/ (page analysis files) and
# logs/ are opened to that user.
# Without DISPLAY an Xvfb display is started for the browsers. Class path: $EUM_HOME/classes (if
# present), the jars in $EUM_HOME/lib, then $CLASSPATH. Java: $JAVA_HOME/bin/java if present, else
# java from PATH. Extra JVM options: $RBM_JAVA_OPTS. Output: logs/realbrowseragent.out.
EUM_HOME=$(cd "$(dirname "$0")/.." && pwd)
KILL=false
START=true
JVM_FLAGS=""
for arg in "$@"; do
	case "$arg" in
	killRealBrowserAgent) KILL=true ;;
	stop) KILL=true; START=false ;;
	javaAgent) JVM_FLAGS="-Djavaagent=true" ;;
	esac
done
RUN_DIR="$EUM_HOME/temp"
AGENT_PID="$RUN_DIR/realbrowseragent.pid"
XVFB_PID="$RUN_DIR/realbrowseragent-xvfb.pid"
mkdir -p "$RUN_DIR" "$EUM_HOME/logs"

# pid of the process group recorded in the file if it still runs the given program
recorded() {
	pid=$(cat "$1" 2>/dev/null)
	[ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "$2" && echo "$pid"
}

stop_group() {
	pid=$(recorded "$1" "$2")
	if [ -n "$pid" ]; then
		kill -TERM "-$pid" 2>/dev/null
		n=0
		while kill -0 "$pid" 2>/dev/null && [ $n -lt 20 ]; do
			sleep 0.5
			n=$((n + 1))
		done
		kill -KILL "-$pid" 2>/dev/null
	fi
	rm -f "$1"
}

if [ "$KILL" = true ]; then
	stop_group "$AGENT_PID" RealBrowserAgent
	stop_group "$XVFB_PID" Xvfb
	echo "RealBrowserAgent stopped"
fi
[ "$START" = true ] || exit 0
if [ -n "$(recorded "$AGENT_PID" RealBrowserAgent)" ]; then
	echo "RealBrowserAgent already running (pid $(cat "$AGENT_PID"))"
	exit 0
fi

CP="$EUM_HOME/lib/*"
[ -d "$EUM_HOME/classes" ] && CP="$EUM_HOME/classes:$CP"
[ -n "$CLASSPATH" ] && CP="$CP:$CLASSPATH"
JAVA=$(command -v java)
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA="$JAVA_HOME/bin/java"
AGENT_HOME="$EUM_HOME/RealBrowser/home"
mkdir -p "$EUM_HOME/RealBrowser/scripts" "$EUM_HOME/RealBrowser/ScreenShots/tp" "$EUM_HOME/RealBrowser/HTMLContent" \
	"$EUM_HOME/RealBrowser/Json" "$AGENT_HOME" "$EUM_HOME/screenshot/screenshotImages"
AS_USER=""
if [ "$(id -u)" = 0 ]; then
	RBM_USER=${RBM_USER:-nobody}
	AS_USER="runuser -u $RBM_USER --"
	if command -v setfacl > /dev/null 2>&1; then
		# also files the main agent writes there later (downloaded scripts) stay writable
		setfacl -R -m "u:$RBM_USER:rwX" -m "d:u:$RBM_USER:rwX" "$EUM_HOME/RealBrowser" "$EUM_HOME/screenshot"
		setfacl -m "u:$RBM_USER:rwx" "$EUM_HOME/logs"
	else
		chown -R "$RBM_USER" "$EUM_HOME/RealBrowser" "$EUM_HOME/screenshot"
		chgrp "$(id -gn "$RBM_USER")" "$EUM_HOME/logs" && chmod g+w "$EUM_HOME/logs"
	fi
fi

if [ -z "$DISPLAY" ] && command -v Xvfb > /dev/null 2>&1; then
	d=99
	while [ -e "/tmp/.X$d-lock" ] || [ -e "/tmp/.X11-unix/X$d" ]; do
		d=$((d + 1))
	done
	[ -d /tmp/.X11-unix ] || mkdir -m 1777 /tmp/.X11-unix
	setsid $AS_USER Xvfb ":$d" -nolisten tcp -screen 0 1280x1024x24 > /dev/null 2>&1 < /dev/null &
	echo $! > "$XVFB_PID"
	n=0
	while [ ! -e "/tmp/.X11-unix/X$d" ] && [ $n -lt 20 ]; do
		sleep 0.25
		n=$((n + 1))
	done
	DISPLAY=":$d"
fi

cd "$EUM_HOME" || exit 1
setsid $AS_USER env HOME="$AGENT_HOME" DISPLAY="$DISPLAY" "$JAVA" -Deum.home="$EUM_HOME" \
	-Dpython.cachedir="$AGENT_HOME/jython-cache" $JVM_FLAGS $RBM_JAVA_OPTS -cp "$CP" \
	com.calvodex.eum.realbrowser.agent.RealBrowserAgent >> "$EUM_HOME/logs/realbrowseragent.out" 2>&1 < /dev/null &
echo $! > "$AGENT_PID"
echo "RealBrowserAgent started (pid $!)"
