#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator on the large (240x320) device, in a window.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
M=~/.m2/repository/org/microemu
exec java -cp "$M/microemulator/2.0.4/microemulator-2.0.4.jar:$M/microemu-device-large/2.0.4/microemu-device-large-2.0.4.jar" \
  org.microemu.app.Main --device org/microemu/device/large/device.xml --appclasspath target/game.jar mee.GameMIDlet
