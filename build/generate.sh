#!/usr/bin/env bash
# Build step (generate-sources): the classes of each library AAR unpacked into target/classes (Maven puts no
# AAR on a class path; the output folder is on every class path), Robolectric's monitor.jar for the tests,
# the res of recyclerview-v7 and of Bugly's crashreport_upgrade (their code reads their own R, generated with the app's),
# R and the resource apk made by aapt from src/main/res, the Java of the AIDL interfaces in src/main/aidl,
# and the native-library stand-ins in stubs/native
# compiled into target/native.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/native
for aar in target/aar/*.aar; do
  jar=${aar%.aar}.jar
  [ "$jar" -nt "$aar" ] && continue
  unzip -p "$aar" classes.jar > "$jar"
  [ "$(basename "$aar")" = monitor.aar ] || unzip -qo "$jar" -d target/classes
done
unzip -qo target/aar/recyclerview-v7.aar 'res/*' -d target/aar/recyclerview-v7
unzip -qo target/aar/crashreport_upgrade.aar 'res/*' -d target/aar/crashreport_upgrade
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/recyclerview-v7/res -S target/aar/crashreport_upgrade/res $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.evrebex.tv.airplay:com.serenegiant.library:android.support.v7.recyclerview:com.tencent.bugly.beta \
  -F target/resources.ap_
# the MCU service's AIDL interfaces (src/main/aidl) into Java
printf 'parcelable android.os.Bundle;\n' > target/framework.aidl
find src/main/aidl -name '*.aidl' -exec aidl -ptarget/framework.aidl -Isrc/main/aidl -otarget/generated-sources/r {} \;
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "target/native/lib$name.so" "$c"
done
