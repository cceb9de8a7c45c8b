#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator (a window; under Xvfb where there is no display).
set -eu
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="target/webclient-1.0.0.jar:$(cat target/classpath.txt)"
RUN=""
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null 2>&1 || { apt-get update -q && apt-get install -y -q xvfb; }
  RUN="xvfb-run -a -s '-screen 0 1024x768x24'"
fi
eval exec $RUN java -cp "$CP" org.microemu.app.Main \
  --device org/microemu/device/resizable/device.xml cn.uc.application.app.WebClient
