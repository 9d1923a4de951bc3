# Sourced by the scripts in bin/: points JAVA_HOME at a JDK 25, whatever the architecture.
if [ -z "${JAVA_HOME:-}" ] || ! "${JAVA_HOME}/bin/java" -version 2>&1 | grep -q 'version "25'; then
    for dir in /usr/lib/jvm/temurin-25-jdk-* /usr/lib/jvm/*-25-*; do
        if [ -x "$dir/bin/javac" ]; then JAVA_HOME="$dir"; break; fi
    done
fi
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "${JAVA_HOME}/bin/javac" ]; then
    echo "No JDK 25 found under /usr/lib/jvm; set JAVA_HOME" >&2
    exit 1
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
