#!/usr/bin/env bash
# Runs the example host against S3Proxy on a free local port: an upload, an ls and a download,
# compared with the source. Needs `mvn -B test` (or test-compile) to have run first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -Ds3proxy.endpoint=http://127.0.0.1:$PORT -jar target/s3proxy/s3proxy.jar \
  --properties stubs/s3proxy.conf > target/s3proxy/example.log 2>&1 &
S3PROXY=$!
trap 'kill $S3PROXY' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do sleep 0.2; done
S3=s3://local-id:local-secret@127.0.0.1:$PORT
host() { java -cp "$CP" solrafen.examples.TrapHost "$@"; }
head -c 3000000 /dev/urandom > target/example-source.bin
host mkdir $S3/example-bucket
host upload target/example-source.bin $S3/example-bucket/dir/source.bin
host ls $S3/example-bucket/dir
host download $S3/example-bucket/dir/source.bin target/example-copy.bin
cmp target/example-source.bin target/example-copy.bin && echo "example: the download matches the source"
