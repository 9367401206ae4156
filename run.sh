#!/usr/bin/env bash
# Builds the game jar and starts it in MicroEmulator's window (needs a display, e.g. Xvfb).
# Usage: ./run.sh [--headless] [Name=value ...]   each Name=value is a JAD property, e.g. Glu-Cheats-Enable=true
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emu.cp
main=org.microemu.app.Main
cp lotr.jad target/props.jad
for arg in "$@"; do
  case "$arg" in
    --headless) main=org.microemu.app.Headless ;;
    *=*) echo "${arg%%=*}: ${arg#*=}" >> target/props.jad ;;
  esac
done
exec java -cp "target/lotr.jar:$(cat target/emu.cp)" "$main" --usesystemclassloader --propertiesjad target/props.jad LOTR
