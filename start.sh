#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator (a window; under Xvfb where there is no display).
# Usage: bash start.sh [FOLDER]  -- the phone's files live in FOLDER (default target/files); each
# folder in it is a root of the file system ("c" is made if missing).
set -eu
FILES="${1:-$(dirname "$0")/target/files}"
mkdir -p "$FILES/c"
FILES="$(cd "$FILES" && pwd)"
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="target/webclient-1.0.0.jar:$(cat target/classpath.txt)"
RUN=""
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null 2>&1 || { apt-get update -q && apt-get install -y -q xvfb; }
  RUN="xvfb-run -a -s '-screen 0 1024x768x24'"
fi
# The stand-in for the maker's servers (stubs/standin/ServerStandIn.java) on 127.0.0.1:$STANDIN_PORT, the
# browser's HTTP proxy, so the code's *.example hosts reach it; pages on this machine go direct.
STANDIN_PORT="${STANDIN_PORT:-8089}"
# STANDIN_MESSAGE: a server message for the stand-in to send (job 54).
java -cp "$CP" standin.ServerStandIn --port "$STANDIN_PORT" --param localfoxy_list=localhost,127.0.0.1 \
  --param uclx_server_addr=offline.vendor.example/uclx ${STANDIN_MESSAGE:+--message "$STANDIN_MESSAGE"} &
STANDIN_PID=$!
trap 'kill "$STANDIN_PID" 2>/dev/null || true' EXIT
for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$STANDIN_PORT") 2>/dev/null && break; sleep 0.1; done
# Reflection generates no accessor classes (MicroEmulator's MIDlet class loader can't load them; file opens use one).
eval $RUN java -Dsun.reflect.inflationThreshold=2147483647 -DfsRoot="'$FILES'" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$STANDIN_PORT" \
  -Dhttp.nonProxyHosts="'localhost|127.*|[::1]'" -cp "$CP" org.microemu.app.Main \
  --resizableDevice 240 320 \
  --impl com.siemens.mp.io.file.EmulatorFileSystem cn.uc.application.app.WebClient
