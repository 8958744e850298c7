#!/bin/sh
# Stand-in for the PhantomJS run of PhantomJSRequestHandler (isPhantom=true in conf/geckoprops.conf):
#   runPhantom.sh <locationId> <monitorId> <url> <timeout> <sendHeaders> <resultPath> <headerNames>
#                 <headerValues> <queryFileFlag> <queryFile> <keepContent> <dumpLog> <userAgent> [<outFile>]
# PhantomJS can't be had here (not in Debian, no arm64 build): browser.PhantomStandIn loads the page
# in Debian's headless chromium and prints the report between the _RESPSPLITTER_ markers (and the
# kept page between _HTMLRESPONSESPLITTER_ markers); the screenshot goes next to <resultPath>.
# Output goes to stdout, which CmdExecutor's native part writes into its output file.
# Class path: $EUM_HOME/classes (if present), the jars in $EUM_HOME/lib, then $CLASSPATH.
# Java: $JAVA_HOME/bin/java if present, else java from PATH.
EUM_HOME=$(cd "$(dirname "$0")/.." && pwd)
CP="$EUM_HOME/lib/*"
[ -d "$EUM_HOME/classes" ] && CP="$EUM_HOME/classes:$CP"
[ -n "$CLASSPATH" ] && CP="$CP:$CLASSPATH"
JAVA=$(command -v java)
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA="$JAVA_HOME/bin/java"
exec "$JAVA" -Xmx128m -cp "$CP" browser.PhantomStandIn "$@" 2>&1
