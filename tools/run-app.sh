#!/bin/bash
# Starts the app on its host: builds the test classes if needed, then runs app.obroria.AppMain,
# which starts the server stand-in, launches ObroriaApp + MainActivity under Robolectric, prints
# the texts on screen and writes target/screenshots/app.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q --no-transfer-progress test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" app.obroria.AppMain "$@"
