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
eval exec $RUN java -DfsRoot="'$FILES'" -cp "$CP" org.microemu.app.Main \
  --device org/microemu/device/resizable/device.xml \
  --impl com.siemens.mp.io.file.EmulatorFileSystem cn.uc.application.app.WebClient
