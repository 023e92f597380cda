"""RAID firmware of the adapter stand-in (see standin.py): answers the driver's "vda" node.

Requests are the library's HwVdaIoctl buffers; offsets inside the management data follow
IoctlMgtCmd and the Vda*Info classes (function @16, scan generation @17, device index @18,
structure length @20, structure @32, little-endian DMA area @272). Every reply is computed from
the request and the state kept here, and configuration commands change that state.
"""
import calendar
import struct
import threading
import time

# VDA status codes (signed bytes)
OK, BUSY, NO_GROUP, EXT_ERROR, NO_PART, GEN_CHANGED, BAD_INDEX = 0, 2, -120, -4, -104, -123, -127

# device status, member status and group status codes
DEV_ASSIGNED, DEV_SPARE, DEV_UNAVAILABLE, DEV_AVAILABLE = 1, 2, 3, 255
MEM_ONLINE, MEM_FAULTED = 0, 3
GRP_NEW, GRP_ONLINE, GRP_DEGRADED, GRP_OFFLINE = 1, 3, 4, 5

# RAID type code -> (parity disks per span, whether mirrored)
TYPES = {0: (0, False), 1: (0, True), 4: (1, False), 5: (1, False), 6: (2, False),
         10: (0, True), 40: (1, False), 50: (1, False), 60: (2, False), 0xFE: (0, False)}
TYPE_NAMES = {0: "RAID0", 1: "RAID1", 4: "RAID4", 5: "RAID5", 6: "RAID6", 10: "RAID10",
              40: "RAID40", 50: "RAID50", 60: "RAID60", 0xFE: "JBOD"}
# (RAID type, add storage's expansion type) -> RAID type after the commit; any other pair keeps
# the type (a RAID5 group expands as RAID0, by stripes)
MIGRATED = {(0xFE, 0): 0, (0xFE, 1): 1, (0, 1): 10, (1, 0): 10}
RESERVED = 3 << 24         # bytes the library keeps on each member (VdaRaidManager's reserved space)

RELEASE = b"3.20"          # IoctlCfgCmd release version, packed ASCII
NVRAM_XML = (b'<?xml version="1.0" encoding="UTF-8"?>\n<nvram>\n <raid>\n'
             b'  <lvlname>RAID5</lvlname>\n  <blocksize>512</blocksize>\n'
             b'  <defaultinterleave>128</defaultinterleave>\n  <rebuildpriority>0</rebuildpriority>\n'
             b'  <speedread>2</speedread>\n  <autorebuild>1</autorebuild>\n'
             b'  <hdparameter>3</hdparameter>\n </raid>\n</nvram>\n')


def cstr(b):
    return bytes(b).split(b"\0")[0].decode("ascii", "replace").strip()


class Disk:
    def __init__(self, index, n):
        self.index = index
        self.wwn = 0x5000C50000A0B000 + n * 0x10
        self.vendor, self.product, self.rev = "SEAGATE", "ST3300657SS", "0006"
        self.serial = "3SJ0%04dZ" % n
        self.blocks, self.block_size = 585937500, 512        # 300 GB
        if index == 3:
            self.blocks *= 2      # 600 GB: a group of the 300 GB disks can grow onto it
        self.status, self.failed, self.identifying = DEV_AVAILABLE, False, False
        self.group = None
        # SMART attributes: id -> [current value, worst value, threshold, raw value]
        self.smart = {1: [100, 100, 6, 0], 5: [100, 100, 36, 0], 9: [98, 98, 0, 1200],
                      194: [36, 45, 0, 36], 197: [100, 100, 0, 0]}


class Group:
    def __init__(self, name, rtype, interleave, block_size, span, stripe, mirror, features):
        self.name, self.type, self.interleave = name, rtype, interleave
        self.block_size = block_size or 512
        self.span, self.stripe, self.mirror = max(span, 1), max(stripe, 1), max(mirror, 1)
        self.features, self.prefetch = features, 4
        self.members = []
        self.status, self.expansion = GRP_NEW, None
        self.partitions = []          # dicts: size, start, target, lun


class RaidFirmware:
    def __init__(self, notify=None, disks=4):
        self.lock = threading.RLock()
        self.notify = notify or (lambda payload: None)
        self.disks = {i: Disk(i, i + 1) for i in range(disks)}
        self.groups = []
        self.scan_gen = 1
        self.last_error = ""
        self.tasks, self.next_task = {}, 1
        self.serial = "RA6800A1B2C"
        self.clock_offset = 946684800 - time.time()      # firmware clock starts at 01/01/2000
        self.health_enabled = True
        # a first RAID5 group over disks 0-2, mapped as target 0 LUN 0; disk 3 stays available
        g = Group("RG0", 5, 128, 512, 1, 3, 1, 0x0025)
        self.groups.append(g)
        for i in (0, 1, 2):
            self.add_member(g, self.disks[i])
        self.commit(g, automap=True)

    # ----------------------------------------------------------------------- state helpers
    def add_member(self, g, d):
        g.members.append(d.index)
        d.status, d.group = DEV_ASSIGNED, g.name

    def group(self, name):
        for g in self.groups:
            if g.name == name:
                return g
        return None

    def capacity(self, g):
        disks = [self.disks[m] for m in g.members if m in self.disks]
        if not disks:
            return 0
        parity, mirrored = TYPES.get(g.type, (0, False))
        usable = [d.blocks - RESERVED // d.block_size for d in disks]
        if g.type == 0xFE:
            return sum(usable)
        n = len(g.members)
        data = n // g.mirror if mirrored else n - parity * g.span
        return max(data, 1) * min(usable)

    def update_status(self, g):
        if g.status == GRP_NEW:
            return
        bad = sum(1 for m in g.members if m not in self.disks or self.disks[m].failed)
        parity, mirrored = TYPES.get(g.type, (0, False))
        tolerated = (g.mirror - 1) if mirrored else parity
        g.status = GRP_ONLINE if bad == 0 else GRP_DEGRADED if bad <= tolerated else GRP_OFFLINE

    def commit(self, g, automap=False):
        # the new members add mirrors (expansion type RAID1) or stripes (any other)
        if g.expansion == 1:
            g.mirror = max(len(g.members) // (g.stripe * g.span), 1)
        elif g.expansion is not None:
            g.stripe = max(len(g.members) // (g.mirror * g.span), 1)
        g.type, g.expansion = MIGRATED.get((g.type, g.expansion), g.type), None
        g.status = GRP_ONLINE
        self.update_status(g)
        if not g.partitions:
            g.partitions.append(dict(size=self.capacity(g), start=0, target=-1, lun=0))
        if automap:
            self.automap()

    def automap(self):
        used = {(p["target"], p["lun"]) for g in self.groups for p in g.partitions}
        for g in self.groups:
            for p in g.partitions:
                if p["target"] == -1:
                    t = 0
                    while (t, 0) in used:
                        t += 1
                    p["target"], p["lun"] = t, 0
                    used.add((t, 0))

    def fail(self, msg):
        self.last_error = msg
        return EXT_ERROR

    def now(self):
        return time.time() + self.clock_offset

    # ----------------------------------------------------------------------- control interface
    def fail_disk(self, index):
        with self.lock:
            d = self.disks[index]
            d.failed, d.status = True, DEV_UNAVAILABLE
            self.scan_gen = (self.scan_gen + 1) % 255
            g = self.group(d.group) if d.group else None
            if g:
                self.update_status(g)
        self.send_events(g)

    def restore_disk(self, index):
        with self.lock:
            d = self.disks[index]
            d.failed = False
            if d.status == DEV_UNAVAILABLE:
                d.status = DEV_ASSIGNED if d.group else DEV_AVAILABLE
            self.scan_gen = (self.scan_gen + 1) % 255
            g = self.group(d.group) if d.group else None
            if g:
                self.update_status(g)
        self.send_events(g)

    def set_smart(self, index, attr, value, raw=None):
        """Sets the current value (and the raw value, if given) of a disk's SMART attribute; the
        worst value follows a lower current value. The next health probe reads the change."""
        with self.lock:
            a = self.disks[index].smart[attr]
            if not 0 <= value <= 255 or (raw is not None and not 0 <= raw < 1 << 48):
                raise ValueError("value out of range")
            a[0], a[1] = value, min(a[1], value)
            if raw is not None:
                a[3] = raw

    def send_events(self, g):
        """Disks changed, then (for a member) the group's new state; see event_payload."""
        self.notify(self.event_payload(EV_DISKS, None))
        if g is not None:
            self.notify(self.event_payload(EV_GROUP, g))

    def status_text(self):
        with self.lock:
            out = ["scan generation %d" % self.scan_gen]
            for d in self.disks.values():
                out.append("disk %d %s %s status=%d failed=%s group=%s smart=%s" % (
                    d.index, d.product, d.serial, d.status, d.failed, d.group or "-",
                    ",".join("%d:%d/%d" % (k, v[0], v[3]) for k, v in sorted(d.smart.items())))
                    + (" identifying" if d.identifying else ""))
            for g in self.groups:
                out.append("group %s %s status=%d members=%s partitions=%s" % (
                    g.name, TYPE_NAMES.get(g.type, g.type), g.status, g.members,
                    [(p["target"], p["lun"]) for p in g.partitions])
                    + (" operation=%d" % g.operation[0] if getattr(g, "operation", None) else ""))
            for t in self.tasks.values():
                r = t["raw"]
                out.append("task %d group=%s %s op=%d at %02d:%02d day=%d" % (
                    t["id"], t["group"], {1: "once", 2: "daily", 3: "weekly"}.get(r[0], "unknown"),
                    r[1], r[2], r[3], r[4]))
            return "\n".join(out) + "\n"

    # ----------------------------------------------------------------------- the node
    def handle(self, req):
        with self.lock:
            return vda_reply(self, bytearray(req))

    # ----------------------------------------------------------------------- MGT commands
    def mgt(self, d):
        """d is the IoctlMgtCmd data area; returns the VDA status."""
        func, gen = d[16], d[17]
        if func in INDEXED and gen != 0xFF and gen != self.scan_gen:
            d[17] = self.scan_gen
            return GEN_CHANGED
        d[17] = self.scan_gen
        handler = MGT.get(func)
        if handler is None:
            return self.fail("Unsupported management function 0x%02x" % func)
        return handler(self, d)

    def dev_scan(self, d):
        return OK

    def dev_info(self, d):
        idx = struct.unpack_from("<h", d, 18)[0]
        found = [i for i in sorted(self.disks) if i >= idx]
        if not found:
            return BAD_INDEX
        disk = self.disks[found[0]]
        struct.pack_into("<h", d, 18, disk.index)
        if d[16] == 10:                                   # DEV_INFO2: record in the DMA area
            if len(d) < 272 + 152:
                return self.fail("DMA area too small")
            self.put_dev(d, 272, disk)
            d[272 + 112] = 1                              # record version
        else:
            self.put_dev(d, 32, disk)
        return OK

    def put_dev(self, d, o, disk):
        d[o:o + 112] = bytes(112)
        struct.pack_into(">QQ", d, o, disk.wwn, 0x5001086000A1B000)
        d[o + 20:o + 28] = disk.vendor.encode().ljust(8)
        d[o + 28:o + 44] = disk.product.encode().ljust(16)
        d[o + 44:o + 48] = disk.rev.encode().ljust(4)
        struct.pack_into("<qi", d, o + 48, disk.blocks, disk.block_size)
        d[o + 60] = 0                                     # direct access
        d[o + 61] = disk.status
        d[o + 62] = MEM_FAULTED if disk.failed else MEM_ONLINE
        struct.pack_into("<H", d, o + 66, 0xFFFF)         # no SES device
        d[o + 68:o + 100] = disk.serial.encode().ljust(32)
        struct.pack_into("<hhh", d, o + 100, -1, 0,
                         (2 if disk.identifying else 0) | 4)
        d[o + 107] = 6                                    # 6 Gb/s

    def dev_features(self, d):
        disk = self.disks.get(struct.unpack_from("<h", d, 18)[0])
        if disk is None:
            return BAD_INDEX
        mask, bits = struct.unpack_from("<h2xh", d, 32 + 100)
        if mask & 2:
            disk.identifying = bool(bits & 2)
        self.put_dev(d, 32, disk)
        return OK

    def dev_op(self, d):
        disk = self.disks.get(struct.unpack_from("<h", d, 18)[0])
        if disk is None:
            return BAD_INDEX
        if d[16] == 2:                                    # DEV_CLEAN
            if disk.group:
                return self.fail("The disk is a member of a RAID group")
            disk.status = DEV_AVAILABLE
        return OK

    def no_passthru(self, d):
        return BAD_INDEX

    def health(self, d):
        """VdaDhInfo at 32: byte 0 request (1/2 health data, 3 set, 4 get the enable flag),
        1 qualifier (1 SMART), 2 attribute count, 3 status, 12 SMART status (0 good, 1 when the
        disk failed or a value is at its threshold); the 16-byte SMART attributes from 272."""
        req = d[32]
        if req == 3:
            self.health_enabled = bool(d[32 + 3] & 1)
        elif req == 4:
            d[32 + 3] = 1 if self.health_enabled else 0
        else:
            disk = self.disks.get(struct.unpack_from("<h", d, 18)[0])
            if disk is None:
                return BAD_INDEX
            attrs = [(aid, cur, worst, thr, 8 if aid == 5 and disk.failed else raw)
                     for aid, (cur, worst, thr, raw) in sorted(disk.smart.items())]
            n = min(len(attrs), (len(d) - 272) // 16)
            bad = disk.failed or any(thr and cur <= thr for _, cur, _, thr, _ in attrs)
            d[33], d[34], d[44] = 1, n, 1 if bad else 0
            for i, (aid, cur, worst, thr, raw) in enumerate(attrs[:n]):
                struct.pack_into("<BBBB6sBxxxxx", d, 272 + 16 * i, aid, cur, worst, thr,
                                 raw.to_bytes(6, "little"), 0)
        return OK

    def metrics(self, d):
        """VdaMetricsInfo at 32: byte 1 action (1 start, 2 stop, 3 retrieve, 4 clear), 3 index
        count (0xFF all disks), indexes from 4; retrieve puts a 144-byte VdaMetricsData record per
        disk from 272. A started disk counts (index + 1) * 100 reads and * 50 writes of 4 KB per
        retrieve."""
        action, n = d[33], d[35]
        idx = sorted(self.disks) if n == 0xFF else [struct.unpack_from("<h", d, 36 + 2 * i)[0]
                                                    for i in range(n)]
        if any(i not in self.disks for i in idx):
            return BAD_INDEX
        counters = self.__dict__.setdefault("metric_counters", {})
        for i in idx:
            c = counters.setdefault(i, {"run": False, "reads": 0, "writes": 0})
            if action == 1:
                c["run"] = True
            elif action == 2:
                c["run"] = False
            elif action == 4:
                c["reads"] = c["writes"] = 0
            elif action == 3 and c["run"]:
                c["reads"] += (i + 1) * 100
                c["writes"] += (i + 1) * 50
        if action == 3:
            if len(d) < 272 + 144 * len(idx):
                return self.fail("DMA area too small")
            for k, i in enumerate(idx):
                c = counters[i]
                struct.pack_into("<hHi17q", d, 272 + 144 * k, i,
                                 144 | (0x8000 if k == len(idx) - 1 else 0),
                                 0x04 if c["run"] else 0,
                                 c["reads"] * 4096, c["writes"] * 4096, c["reads"], c["writes"],
                                 0, 0, 0, 0, 5, 7, c["reads"] * 2, c["writes"] * 3,
                                 0, 0, 0, 0, 0)
            d[35] = len(idx)
        return OK

    def ok(self, d):
        return OK

    def put_grp(self, d, g, idx):
        o = 32
        d[o:o + 112] = bytes(112)
        d[o] = idx & 0xFF
        d[o + 1:o + 16] = g.name.encode()[:15].ljust(15, b"\0")
        struct.pack_into("<qii", d, o + 16, self.capacity(g), g.block_size, g.interleave)
        d[o + 32], d[o + 33] = g.type, g.status
        d[o + 35], d[o + 37], d[o + 38] = g.span, g.mirror, g.stripe
        d[o + 39] = len(g.members)
        for i, m in enumerate(g.members[:32]):
            gone = m not in self.disks or self.disks[m].failed
            struct.pack_into("<h", d, o + 40 + 2 * i, -1 if gone else m)
        struct.pack_into("<h", d, o + 104, g.features)
        d[o + 106] = g.prefetch & 0xFF
        op = getattr(g, "operation", None)
        if op:
            d[o + 0x22], d[o + 0x6b] = op

    def req_group(self, d):
        name = cstr(d[33:48])
        return name, self.group(name)

    def grp_info(self, d):
        name, g = self.req_group(d)
        if not name:
            idx = d[32]
            if idx >= len(self.groups):
                return NO_GROUP
            g = self.groups[idx]
        if g is None:
            return NO_GROUP
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def grp_create(self, d):
        name, g = self.req_group(d)
        if not name:
            return self.fail("A RAID group name is required")
        if g is not None:
            return self.fail("RAID group \"%s\" already exists" % name)
        rtype = d[32 + 32]
        if rtype not in TYPES:
            return self.fail("Unsupported RAID level %d" % rtype)
        block_size, interleave = struct.unpack_from("<ii", d, 32 + 24)
        features = struct.unpack_from("<h", d, 32 + 104)[0]
        g = Group(name, rtype, interleave or 128, block_size, d[32 + 35], d[32 + 38],
                  d[32 + 37], features)
        self.groups.append(g)
        self.put_grp(d, g, len(self.groups) - 1)
        return OK

    def grp_delete(self, d):
        name, g = self.req_group(d)
        return self.delete_group(g) if g else self.fail("Unknown RAID group \"%s\"" % name)

    def delete_group(self, g):
        for m in g.members:
            disk = self.disks.get(m)
            if disk:
                disk.group = None
                disk.status = DEV_UNAVAILABLE if disk.failed else DEV_AVAILABLE
        self.groups.remove(g)
        return OK

    def members_of(self, d):
        n = d[32 + 39]
        return [struct.unpack_from("<h", d, 32 + 40 + 2 * i)[0] for i in range(min(n, 32))]

    def add_storage(self, d):
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        g.expansion = d[32 + 32]
        return OK

    def member_add(self, d):
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        for m in self.members_of(d):
            disk = self.disks.get(m)
            if disk is None or disk.status != DEV_AVAILABLE or disk.failed:
                return self.fail("Disk %d is not available" % m)
        for m in self.members_of(d):
            self.add_member(g, self.disks[m])
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def grp_commit(self, d):
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        if not g.members:
            return self.fail("RAID group \"%s\" has no members" % name)
        self.commit(g, automap=d[16] in (0x1A, 0x1B))
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def grp_rebuild(self, d):
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        repl = self.members_of(d)
        spares = [k for k, x in self.disks.items() if x.status == DEV_SPARE and not x.failed]
        for i, m in enumerate(g.members):
            old = self.disks.get(m)
            if old is None or old.failed:
                new = repl.pop(0) if repl else spares.pop(0) if spares else None
                if new is None or new not in self.disks:
                    return self.fail("No replacement disk is available")
                if old:
                    old.group, old.status = None, DEV_UNAVAILABLE
                g.members[i] = new
                self.disks[new].status, self.disks[new].group = DEV_ASSIGNED, g.name
        self.update_status(g)
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def quick_raid(self, d):
        rtype = d[32 + 32]
        free = [x for x in self.disks.values() if x.status == DEV_AVAILABLE and not x.failed]
        if rtype not in TYPES or not free:
            return self.fail("No disks are available")
        name, n = "QuickRAID", 0
        while self.group(name):
            n += 1
            name = "QuickRAID%d" % n
        g = Group(name, rtype, 128, 512, 1, len(free), 2 if TYPES[rtype][1] else 1, 0x0025)
        self.groups.append(g)
        for x in free:
            self.add_member(g, x)
        self.commit(g, automap=d[16] == 0x1B)
        return OK

    def grp_features(self, d):
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        mask, bits = struct.unpack_from("<hh", d, 32 + 40)[0], struct.unpack_from("<h", d, 32 + 104)[0]
        g.features = (g.features & ~mask) | (bits & mask) if mask else bits
        if d[32 + 106]:
            g.prefetch = d[32 + 106]
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def grp_operation(self, d):
        """VdaGrpInfo at 32: byte 0x21 control (1 start, 2 pause, 3 resume, 4 cancel), 0x22 the
        operation (7 media scan, 8 parity scan, ...). The group keeps the started operation, in
        state running (cancelable, haltable) or halted (cancelable, resumable), until cancelled."""
        name, g = self.req_group(d)
        if g is None:
            return self.fail("Unknown RAID group \"%s\"" % name)
        ctrl, op = d[32 + 0x21], d[32 + 0x22]
        if ctrl == 1 or (ctrl == 3 and getattr(g, "operation", None)):
            g.operation = (op if ctrl == 1 else g.operation[0], 0x01 | 0x20 | 0x80)
        elif ctrl == 2 and getattr(g, "operation", None):
            g.operation = (g.operation[0], 0x03 | 0x20 | 0x40)
        elif ctrl == 4:
            g.operation = None
        self.put_grp(d, g, self.groups.index(g))
        return OK

    def last_err(self, d):
        text = self.last_error.encode()[:80]
        d[32:32 + 112] = bytes(112)
        d[32:32 + len(text)] = text
        struct.pack_into("<i", d, 20, len(text))
        return OK

    def req_part(self, d):
        name, g = self.req_group(d)
        no = d[32]
        if g is None or no >= len(g.partitions):
            return g, None
        return g, g.partitions[no]

    def part_info(self, d):
        g, p = self.req_part(d)
        if p is None:
            return NO_PART
        o = 32
        d[o + 16:o + 88] = bytes(72)
        struct.pack_into("<qqihB", d, o + 16, p["size"], p["start"], g.block_size, p["target"],
                         p["lun"])
        d[o + 39:o + 80] = ("%s-%s-%d" % (self.serial, g.name, d[o])).encode()[:41].ljust(41, b"\0")
        d[o + 80] = 1
        return OK

    def part_map(self, d):
        g, p = self.req_part(d)
        if p is None:
            return self.fail("Unknown partition")
        target, lun = struct.unpack_from("<hB", d, 32 + 36)
        for x in self.groups:
            for q in x.partitions:
                if q is not p and (q["target"], q["lun"]) == (target, lun):
                    return self.fail("Target %d LUN %d is in use" % (target, lun))
        p["target"], p["lun"] = target, lun
        return OK

    def part_unmap(self, d):
        g, p = self.req_part(d)
        if p is None:
            return self.fail("Unknown partition")
        p["target"] = -1
        return OK

    def part_automap(self, d):
        self.automap()
        return OK

    def part_split(self, d):
        g, p = self.req_part(d)
        size = struct.unpack_from("<q", d, 32 + 16)[0]
        if p is None or not 0 < size < p["size"]:
            return self.fail("Invalid partition size")
        rest = dict(size=p["size"] - size, start=p["start"] + size, target=-1, lun=0)
        p["size"] = size
        g.partitions.insert(g.partitions.index(p) + 1, rest)
        return OK

    def part_merge(self, d):
        g, p = self.req_part(d)
        i = g.partitions.index(p) if p else -1
        if p is None or i + 1 >= len(g.partitions):
            return self.fail("There is no partition to merge with")
        p["size"] += g.partitions.pop(i + 1)["size"]
        return OK

    def spare_list(self, d):
        spares = [k for k in sorted(self.disks) if self.disks[k].status == DEV_SPARE]
        d[32:32 + 112] = bytes(112)
        d[32 + 39] = len(spares)
        for i, k in enumerate(spares[:32]):
            struct.pack_into("<h", d, 32 + 40 + 2 * i, k)
        return OK

    def spare_change(self, d):
        add = d[16] == 0x41
        for m in self.members_of(d):
            disk = self.disks.get(m)
            if disk is None or disk.status != (DEV_AVAILABLE if add else DEV_SPARE):
                return self.fail("Disk %d cannot be %s" % (m, "a hot spare" if add else "removed"))
        for m in self.members_of(d):
            self.disks[m].status = DEV_SPARE if add else DEV_AVAILABLE
        return OK

    def schedule_event(self, d):
        o = 32
        op, tid = d[o + 1], struct.unpack_from("<i", d, o + 8)[0]
        if op == 1:
            group = cstr(d[o + 12:o + 26])
            if group and self.group(group) is None:
                return self.fail("Unknown RAID group \"%s\"" % group)
            tid, self.next_task = self.next_task, self.next_task + 1
            self.tasks[tid] = dict(id=tid, raw=bytes(d[o:o + 112]), group=group)
            struct.pack_into("<i", d, o + 8, tid)
        elif op == 2:
            if self.tasks.pop(tid, None) is None:
                return self.fail("Unknown task %d" % tid)
        return OK

    def schedule_info(self, d):
        o = 32
        want = struct.unpack_from("<i", d, o + 8)[0]
        later = [t for t in sorted(self.tasks) if t >= want]
        d[o:o + 112] = self.tasks[later[0]]["raw"] if later else bytes(112)
        if later:
            struct.pack_into("<i", d, o + 8, later[0])
            d[o + 5] = 0xFF                                 # no progress
        return OK

    # ----------------------------------------------------------------------- ASCII CLI
    def cli(self, text):
        words = text.strip().split()
        low = [w.lower() for w in words]
        out = None
        if low[:2] == ["get", "date"]:
            out = time.strftime("%m/%d/%Y", time.gmtime(self.now()))
        elif low[:2] == ["get", "time"]:
            out = time.strftime("%H:%M:%S", time.gmtime(self.now()))
        elif low[:2] == ["get", "serialnumber"]:
            out = self.serial
        elif low[:2] in (["set", "date"], ["set", "time"]) and len(words) > 2:
            cur = time.gmtime(self.now())
            try:
                if low[1] == "date":
                    t = time.strptime(words[2] + time.strftime(" %H:%M:%S", cur),
                                      "%m/%d/%Y %H:%M:%S")
                else:
                    t = time.strptime(time.strftime("%m/%d/%Y ", cur) + words[2],
                                      "%m/%d/%Y %H:%M:%S")
            except ValueError:
                return "ERROR Invalid value\r\nReady.\r\n"
            self.clock_offset = calendar.timegm(t) - time.time()
            out = ""
        elif low[:1] == ["set"]:
            out = ""
        elif low[:1] == ["info"]:
            out = ("Device Name: ExpressSAS R680\r\nSerial Number: %s\r\n"
                   "Firmware Version: %s\r\nRAID Groups: %d\r\nDisks: %d"
                   % (self.serial, RELEASE.decode(), len(self.groups), len(self.disks)))
        elif low[:1] == ["rgdelete"] and len(words) > 1:
            g = self.group(text.split('"')[1] if '"' in text else words[1])
            if g is None:
                return "ERROR Unknown RAID group\r\nReady.\r\n"
            self.delete_group(g)
            out = ""
        elif low[:2] == ["hsremove", "all"]:
            for disk in self.disks.values():
                if disk.status == DEV_SPARE:
                    disk.status = DEV_AVAILABLE
            out = ""
        elif low[:1] == ["partitionsplit"] and '"' in text:
            g = self.group(text.split('"')[1])
            rest = text.split('"')[2].split()
            if g is None or len(rest) != 2 or int(rest[0]) >= len(g.partitions):
                return "ERROR Invalid partition\r\nReady.\r\n"
            p, count = g.partitions[int(rest[0])], int(rest[1])
            size = p["size"] // count
            parts = [dict(size=size, start=p["start"] + i * size, target=-1, lun=0)
                     for i in range(count)]
            parts[0]["target"], parts[0]["lun"] = p["target"], p["lun"]
            parts[-1]["size"] += p["size"] - size * count
            i = g.partitions.index(p)
            g.partitions[i:i + 1] = parts
            out = ""
        elif low and (low[0].startswith("rghalt") or low[0].startswith("rgresume")
                      or low[0] == "rgerase"):
            out = "" if '"' in text and self.group(text.split('"')[1]) else None
            if out is None:
                return "ERROR Unknown RAID group\r\nReady.\r\n"
        if out is None:
            return "ERROR Invalid Command\r\nReady.\r\n"
        return (out + "\r\n" if out else "") + "Ready.\r\n"


INDEXED = {1, 3, 4, 6, 8, 9, 10, 11, 0x14, 0x16, 0x41, 0x42}
MGT = {
    0x00: RaidFirmware.dev_scan, 0x01: RaidFirmware.dev_info, 0x02: RaidFirmware.dev_op,
    0x03: RaidFirmware.dev_op, 0x04: RaidFirmware.dev_op, 0x05: RaidFirmware.no_passthru,
    0x06: RaidFirmware.dev_features, 0x07: RaidFirmware.no_passthru,
    0x08: RaidFirmware.health, 0x09: RaidFirmware.metrics, 0x0A: RaidFirmware.dev_info,
    0x0B: RaidFirmware.dev_op,
    0x10: RaidFirmware.grp_info, 0x11: RaidFirmware.grp_create, 0x12: RaidFirmware.grp_delete,
    0x13: RaidFirmware.add_storage, 0x14: RaidFirmware.member_add, 0x15: RaidFirmware.grp_commit,
    0x16: RaidFirmware.grp_rebuild, 0x17: RaidFirmware.grp_commit, 0x18: RaidFirmware.quick_raid,
    0x19: RaidFirmware.grp_features, 0x1A: RaidFirmware.grp_commit,
    0x1B: RaidFirmware.quick_raid, 0x1C: RaidFirmware.grp_operation,
    0x20: RaidFirmware.ok, 0x21: RaidFirmware.last_err,
    0x30: RaidFirmware.part_info, 0x31: RaidFirmware.part_map, 0x32: RaidFirmware.part_unmap,
    0x33: RaidFirmware.part_automap, 0x34: RaidFirmware.part_split,
    0x35: RaidFirmware.part_merge,
    0x40: RaidFirmware.spare_list, 0x41: RaidFirmware.spare_change,
    0x42: RaidFirmware.spare_change,
    0x50: RaidFirmware.schedule_event, 0x51: RaidFirmware.schedule_info,
    0x60: RaidFirmware.ok, 0x61: RaidFirmware.ok, 0x70: RaidFirmware.ok, 0x71: RaidFirmware.ok,
}

# ------------------------------------------------------------------------------------------------
# HwVdaIoctl framing (library class HwVdaIoctl): byte 1 function (0 MGT, 1 CFG, 2 CLI, 3 FLASH),
# byte 2 hw status, byte 3 vda status, parameter area 16-271, data area from 272.
# ------------------------------------------------------------------------------------------------
def vda_reply(fw, r):
    if len(r) < 272:
        return bytes(r)
    func, d = r[1], memoryview(r)
    r[2] = 0
    if func == 0:                                          # MGT, offsets as in IoctlMgtCmd
        status = fw.mgt(d)
    elif func == 1:                                        # CFG (IoctlCfgCmd)
        status = cfg(fw, r)
    elif func == 2:                                        # CLI (IoctlCliCmd): text at 272
        out = fw.cli(cstr(r[272:])).encode("ascii", "replace")
        area = len(r) - 272
        status = OK if len(out) < area else 6
        out = out[:area]
        r[272:] = out + bytes(area - len(out))
    elif func == 3:                                        # FLASH file (IoctlFlashCmd)
        status = flash_file(fw, r)
    else:
        r[2] = 4                                           # the driver has no such function
        status = OK
    r[3] = status & 0xFF
    return bytes(r)


def cfg(fw, r):
    if r[16] != 1:
        return fw.fail("Unsupported configuration function %d" % r[16])
    t = time.gmtime(fw.now())                              # the firmware clock (local time)
    r[20:24] = RELEASE
    struct.pack_into("<hBBBBBx", r, 24, t.tm_year, t.tm_mon, t.tm_mday, t.tm_hour, t.tm_min,
                     t.tm_sec)
    return OK


def flash_file(fw, r):
    name = cstr(r[24:56])
    if name != "nvram.xml":
        return fw.fail("File \"%s\" not found" % name)
    struct.pack_into("<i", r, 20, len(NVRAM_XML))
    if r[16] == 6:
        n = min(len(NVRAM_XML), len(r) - 272)
        r[272:272 + n] = NVRAM_XML[:n]
    elif r[16] != 8:
        return fw.fail("Unsupported flash function %d" % r[16])
    return OK


# Event payloads (library class VdaEventDispatcher): byte 0 type, 1 group changed (byte 1 group
# status, byte 2 flags, bit 0 member state change; name at 4-19), 3 disks changed.
EV_GROUP, EV_DISKS = 1, 3


def event_payload(ev, g):
    if ev == EV_GROUP:
        return struct.pack("=BBBx16s", EV_GROUP, g.status, 1, g.name.encode()[:16])
    return struct.pack("=Bxxx", EV_DISKS)


RaidFirmware.event_payload = lambda self, ev, g: event_payload(ev, g)
