#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, test-only ones into target/test-aar-classes, res/ as
# aapt overlays) and builds the app's R and resource APK with Debian's aapt.
# Called by Maven in generate-sources: resources.sh TARGET FRAMEWORK_RES
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
stamp=$target/resources.stamp
if [ -f "$stamp" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$target/aars" "$0" -newer "$stamp" -print -quit)" ]; then
	exit 0
fi
aars=$target/aar; rgen=$target/r-all
rm -rf "$aars" "$rgen" "$target/generated-sources/r"
mkdir -p "$aars" "$rgen" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r/com/valvono/luzplus" "$target/test-config"
overlays=(); packages=()
for aar in "$target"/aars/all/*.aar; do
	name=$(basename "$aar" .aar)
	out=$target/classes
	[ -f "$target/aars/main/$name.aar" ] || out=$target/test-aar-classes
	unzip -qo "$aar" -d "$aars/$name"
	for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null
	done
	if [ "$out" = "$target/classes" ]; then
		[ -d "$aars/$name/res" ] && overlays+=(-S "$aars/$name/res")
		if [ -s "$aars/$name/R.txt" ]; then
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -1)")
		fi
	fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${overlays[@]}" \
	-I "$framework" -J "$rgen" --extra-packages "$extra" -F "$target/resources.ap_"
mv "$rgen/com/valvono/luzplus/R.java" "$target/generated-sources/r/com/valvono/luzplus/R.java"
find "$rgen" -name R.java > "$target/r-sources.txt"
javac -nowarn --release 8 -d "$target/classes" @"$target/r-sources.txt" 2>&1 | grep -v '^warning' || true
mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valvono.luzplus
EOF
touch "$stamp"
