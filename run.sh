#!/bin/bash
# Builds the MIDlet, starts the stub news server (stubs/) on 127.0.0.1:$PORT and runs the MIDlet
# in MicroEmulator's 240x320 phone window (under Xvfb when there is no DISPLAY).
#   ./run.sh          build, server in the background, emulator window in the foreground
#   ./run.sh server   build, then only the stub server, in the foreground
# PORT (default 8765) sets the server's port; the JAD's baseUrl is rewritten to it.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}

mvn -q -B compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

if [ "$1" = server ]; then
    exec java -Djava.awt.headless=true -cp "$CP" stub.NewsServer "$PORT" stubs/data
fi

java -Djava.awt.headless=true -cp "$CP" stub.NewsServer "$PORT" stubs/data > target/stub-server.log 2>&1 &
PIDS=$!
trap 'kill $PIDS 2>/dev/null' EXIT
# Waits until the server answers.
for i in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    kill -0 $PIDS 2>/dev/null || { cat target/stub-server.log >&2; exit 1; }
    sleep 0.2
done

sed "s|^baseUrl: .*|baseUrl: http://127.0.0.1:$PORT/nh?|" src/main/resources/newsreader.jad > target/run.jad

if [ -z "$DISPLAY" ]; then
    command -v Xvfb >/dev/null || { echo "no DISPLAY and no Xvfb (apt-get install xvfb)" >&2; exit 1; }
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    PIDS="$PIDS $!"
    export DISPLAY=:99
    echo "window on Xvfb display :99"
fi

# The photos folder of the emulated phone (file:///photos/ is this folder under MicroEmulator).
mkdir -p "$HOME/.microemulator/filesystem/photos"
java -cp "$CP" \
    -Dstub.sms.url="http://127.0.0.1:$PORT/sms" \
    -Dfileconn.dir.photos=file:///photos/ \
    -Dmicroedition.io.file.FileConnection.version=1.0 \
    -Dsupports.video.capture=true \
    org.microemu.app.Main --resizableDevice 240 320 --appclassloader system \
    --propertiesjad target/run.jad com.galneno.newshunt.Main
