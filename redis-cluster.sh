#!/usr/bin/env bash
# Starts a fresh local Redis cluster on 127.0.0.1 with no persistence: masters 7000 (slots
# 0-8191) and 7001 (slots 8192-16383), and 7002 as the replica of 7000. Waits until it is ready.
# Stop it with: for p in 7000 7001 7002; do redis-cli -p $p shutdown nosave; done
set -e
dir=${TMPDIR:-/tmp}/back-end-cluster

# Waits up to 30 s for a command to succeed.
wait_for() {
    for _ in $(seq 300); do
        if "$@" >/dev/null 2>&1; then return 0; fi
        sleep 0.1
    done
    echo "redis-cluster.sh: timed out waiting for: $*" >&2
    exit 1
}

for port in 7000 7001 7002; do
    redis-cli -p $port shutdown nosave >/dev/null 2>&1 || true
done
rm -rf "$dir"
mkdir -p "$dir"
for port in 7000 7001 7002; do
    redis-server --port $port --bind 127.0.0.1 --daemonize yes --dir "$dir" \
        --cluster-enabled yes --cluster-config-file "nodes-$port.conf" \
        --save '' --appendonly no --logfile "$dir/$port.log" --pidfile "$dir/$port.pid"
done
for port in 7000 7001 7002; do
    wait_for redis-cli -p $port ping
done

redis-cli -p 7000 cluster set-config-epoch 1 >/dev/null
redis-cli -p 7001 cluster set-config-epoch 2 >/dev/null
redis-cli -p 7000 cluster addslotsrange 0 8191 >/dev/null
redis-cli -p 7001 cluster addslotsrange 8192 16383 >/dev/null
redis-cli -p 7001 cluster meet 127.0.0.1 7000 >/dev/null
redis-cli -p 7002 cluster meet 127.0.0.1 7000 >/dev/null

master=$(redis-cli -p 7000 cluster myid)
wait_for sh -c "redis-cli -p 7002 cluster replicate $master | grep -q OK"
for port in 7000 7001 7002; do
    wait_for sh -c "redis-cli -p $port cluster info | grep -q cluster_state:ok"
    wait_for sh -c "[ \$(redis-cli -p $port cluster nodes | wc -l) -eq 3 ]"
done
wait_for sh -c "redis-cli -p 7002 info replication | grep -q master_link_status:up"
echo "Redis cluster up: 127.0.0.1:7000 (slots 0-8191, replica 7002), 127.0.0.1:7001 (slots 8192-16383)"
