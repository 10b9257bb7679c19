#!/bin/sh
# Stand-in for the DCM server's start script (not the real one): start, stop, restart or status of the
# stand-in DCM server (com.velvera.standin.dcm.DcmStandIn) built in this folder by `mvn -pl stubs package`
# (it runs target/classes with target/runtime-classpath.txt). DCM_PORT (8688) and DCM_HOST (127.0.0.1)
# choose where it listens; its pid and log files go to DCM_RUN_DIR (/tmp).
DIR=$(cd "$(dirname "$0")" && pwd)
RUN_DIR=${DCM_RUN_DIR:-/tmp}
PID_FILE=$RUN_DIR/dcm-standin.pid
LOG_FILE=$RUN_DIR/dcm-standin.log
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

running() {
    [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null
}

start() {
    if running; then
        echo "dcm-daemon is already running (pid $(cat "$PID_FILE"))"
        return 0
    fi
    if [ ! -f "$DIR/target/runtime-classpath.txt" ] || [ ! -d "$DIR/target/classes" ]; then
        echo "The stand-in DCM server is not built: run mvn -pl stubs package" >&2
        return 1
    fi
    nohup "$JAVA" -cp "$DIR/target/classes:$(cat "$DIR/target/runtime-classpath.txt")" \
        -Ddcm.port="${DCM_PORT:-8688}" -Ddcm.host="${DCM_HOST:-127.0.0.1}" \
        com.velvera.standin.dcm.DcmStandIn </dev/null >"$LOG_FILE" 2>&1 &
    echo $! >"$PID_FILE"
    echo "dcm-daemon started (pid $!)"
}

stop() {
    if running; then
        pid=$(cat "$PID_FILE")
        kill "$pid"
        for i in 1 2 3 4 5 6 7 8 9 10; do
            kill -0 "$pid" 2>/dev/null || break
            sleep 1
        done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "dcm-daemon stopped (pid $pid)"
    fi
    rm -f "$PID_FILE"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    restart) stop; start ;;
    status)
        if running; then
            echo "dcm-daemon is running (pid $(cat "$PID_FILE"))"
        else
            echo "dcm-daemon is stopped"
            exit 3
        fi ;;
    *) echo "usage: $0 start|stop|restart|status" >&2; exit 2 ;;
esac
