#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, adds their classes to target/classes, and links their res/ with src/main/res and the
# manifest through Debian's aapt into target/generated-sources/r (R.java) and target/resources.ap_.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 and this framework-res: drop android:lStar, write <id name=…/> as <item type="id" …/>.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
