#!/usr/bin/python3
"""Stand-in for the storage adapters and their kernel driver (no hardware is needed).

It mounts, with FUSE, a small sysfs-like tree that the hardware library reads the same way it
reads /sys on Linux (Linux26_SystemMonitor for discovery, AttoHBADriver's sysfs providers for I/O):

  devices/pci0000:00/<addr>/config            64+ bytes of PCI configuration space
  devices/pci0000:00/<addr>/host0/{hw,fw,fs,mp,vda}   request/response nodes: a request written at
                                              offset 0 is answered by the next read from offset 0
  devices/pci0000:00/<addr>/host0/{live_nvram,default_nvram}
  bus/pci/devices/<addr> -> device,  bus/pci/drivers/<driver>/<addr> -> device
  devices/pci0000:00/<addr>/host0/{npiv,scsi}   NPIV (FC adapter) and SCSI pass-through (SAS HBA)
  devices/pci0000:00/<addr>/host0/scsi_devices  the SCSI devices the OS sees behind the adapter
  control                                     write "fail-disk N" / "restore-disk N" /
                                              "set-smart N ID VALUE [RAW]" /
                                              "ses psu|fan|temp|slot INDEX CODE [VALUE]"; read: state

Adapters: an ExpressSAS R680 RAID adapter (driver ESas2Raid, with disks), a Celerity FC-82EN
(multipath driver celerity8fcmp, whose mp node keeps the path sets and paths it is sent and has
one multipath disk of its own over two paths; its npiv node keeps virtual ports), an ExpressSAS
H680 HBA (driver ESas2HBA) with a SES enclosure (ses.py) and a FastFrame CS12 CNA (driver
fastframe). RAID state
changes are sent as the driver's event datagrams to 127.0.0.1:<events port>.

Usage: standin.py mount DIR [--events-port N]     (stays in the foreground; unmount to stop)
       standin.py fail-disk DIR N | restore-disk DIR N | set-smart DIR N ID VALUE [RAW] | status DIR
       standin.py ses DIR psu|fan|temp|slot INDEX ok|critical|noncritical|...|not-installed [VALUE]
Needs Debian's fuse3 and python3-fusepy; run with /usr/bin/python3 as root.
"""
import errno
import os
import shutil
import socket
import stat
import struct
import sys
import threading
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import raid  # noqa: E402
import ses  # noqa: E402
import fusepy as fuse  # noqa: E402

# addr, vendor, device, class code, subsystem vendor, subsystem id, revision, driver, WWN/SAS addr
ADAPTERS = [
    dict(addr="0000:01:00.0", vendor=0x117C, device=0x0049, cls=0x010400, ssvid=0x117C,
         ssid=0x0049, rev=0x01, driver="ESas2Raid", kind="raid", address=0x5001086000A1B000),
    dict(addr="0000:02:00.0", vendor=0x11F8, device=0x8032, cls=0x0C0400, ssvid=0x117C,
         ssid=59, rev=0x02, driver="celerity8fcmp", kind="fc", address=0x2000001086C0FFEE),
    dict(addr="0000:03:00.0", vendor=0x117C, device=0x0042, cls=0x010700, ssvid=0x117C,
         ssid=0x0042, rev=0x01, driver="ESas2HBA", kind="hba", address=0x5001086000B2C000),
    dict(addr="0000:04:00.0", vendor=0x8086, device=0x10FB, cls=0x020000, ssvid=0x117C,
         ssid=0x0054, rev=0x01, driver="fastframe", kind="cna", address=0x2000001086ABCDEF),
]
DRIVER_VERSION = (1, 2, 3, 4)
NVRAM_SIZE = 256           # every NvRam class reads a 256-byte image


def pci_config(a):
    cfg = bytearray(256)
    struct.pack_into("<HHHH", cfg, 0, a["vendor"], a["device"], 0x0406, 0x0010)
    cfg[8] = a["rev"]
    cfg[9], cfg[10], cfg[11] = a["cls"] & 0xFF, (a["cls"] >> 8) & 0xFF, (a["cls"] >> 16) & 0xFF
    cfg[0x0E] = 0
    struct.pack_into("<HH", cfg, 0x2C, a["ssvid"], a["ssid"])
    return bytes(cfg)


def bus_devfn(a):
    _, bus, rest = a["addr"].split(":")
    dev, fn = rest.split(".")
    return int(bus, 16), (int(dev, 16) << 3) | int(fn)


def node_name(a):
    """The FC node name is the port name with 01 in its second byte; the others' as before."""
    if a["kind"] == "fc":
        return a["address"] | 1 << 48
    return a["address"] & ~(0xF << 60) | (1 << 60)


def nvram_image(a):
    """Factory NVRAM. CNA layout (CnaNvRam): version 0 at 0x04, options 0x07/0x08, coalescing
    0x09 (low), frame size 0x0E (2048). SAS (SasNvRam) and Fibre Channel (FibreNvRam): the default
    layouts of those classes, with their suggested factory values."""
    img = bytearray(NVRAM_SIZE)
    if a["kind"] == "cna":
        img[0x07], img[0x09] = 0x01, 0x01
        struct.pack_into("=H", img, 0x0E, 2048)
    elif a["kind"] == "fc":
        # WWN (ExpressFC's port name), port name, node name
        struct.pack_into(">QQQ", img, 0, a["address"], a["address"], node_name(a))
        struct.pack_into("=HH", img, 0x18, 256, 2048)           # IOCB allocation, frame size
        # BIOS on, class of service off, point-to-point, data rate auto, node WWN discovery,
        # full duplex, LUNs enabled, throttle 64, fairness off, hard address 0, no coalescing,
        # loop reset delay 5, loop retry 8, 8 LUNs, latency 64, memory write default,
        # port down retry 8, port down timeout 30, no spinup delay
        img[0x1C:0x2F] = bytes([1, 0, 1, 4, 0, 0, 0, 64, 1, 0, 0, 5, 8, 8, 64, 0, 8, 30, 0])
    else:
        struct.pack_into(">Q", img, 0, a["address"])          # SAS address
        # boot driver on, no coalescing, throttle 32, no per-LUN throttle, heartbeat, NCQ,
        # device wait 10 s / 3 times, no spinup delay, 4 internal 4 external, SGPIO; the phy
        # speed (0x20) and muxing (0x30) tables stay 0 (auto, disabled)
        img[0x08:0x13] = bytes([1, 0, 32, 0, 1, 1, 10, 3, 0, 0, 0])
    return img


# ------------------------------------------------------------------------------------------------
# Request/response handlers, one per node kind. Each takes the request bytes and returns the reply.
# ------------------------------------------------------------------------------------------------
def hw_reply(a, req):
    """HwHbaIoctl: 64-byte header (byte 1 function, byte 2 status, int@4 payload length)."""
    r = bytearray(req)
    if len(r) < 64:
        return bytes(r)
    func = r[1]
    if func == 0x00 and len(r) >= 64 + 48:        # GET_ADAP_INFO
        p = 64
        struct.pack_into("<HHHH", r, p, a["vendor"], a["device"], a["ssvid"], a["ssid"])
        r[p + 8], r[p + 9], r[p + 10] = a["cls"] & 0xFF, (a["cls"] >> 8) & 0xFF, a["cls"] >> 16
        r[p + 11] = a["rev"]
        bus, devfn = bus_devfn(a)
        r[p + 12], r[p + 13], r[p + 14] = bus, devfn >> 3, devfn & 7
        r[p + 15], r[p + 16], r[p + 17], r[p + 18] = 8, 8, 2, 2   # x8 / x8, 5.0 GT/s
        r[p + 41] = 0x02                                          # SCSI_PASSTHRU
        r[p + 42], r[p + 43] = (1, 1) if a["kind"] == "fc" else (2, 8)
        r[p + 44:p + 48] = bytes(DRIVER_VERSION)
        if a["kind"] == "fc" and len(r) > p + 190:
            r[p + 190] = 0x20                                     # adapter flags 2: NPIV
        r[2] = 0
    elif func == 0x01 and len(r) >= 64 + 12:      # GET_ADAP_ADDR
        kind = r[64]
        if kind in (0, 1):                         # port / node name
            addr = a["address"] if kind == 0 else node_name(a)
            r[68:76] = struct.pack(">Q", addr)
            r[2] = 0
        elif kind in (2, 3) and a["kind"] == "cna":  # current / permanent MAC
            r[68:74] = struct.pack(">Q", a["address"])[2:]
            r[2] = 0
        else:
            r[2] = 5                               # UNSUPPORTED
    else:
        r[2] = 4                                   # INV_FUNC
    return bytes(r)


class Firmware:
    """FMAPI image kept per adapter: header (6 components) plus a small image body."""
    BODY = 4096

    def __init__(self):
        self.versions = [0x01020000, 0x00010000, 0x02056203, 0x02050000, 0x02050000, 0x02050000]
        self.body = bytes(self.BODY)

    def reply(self, req):
        r = bytearray(req)
        if len(r) < 32:
            return bytes(r)
        version, action = r[0], r[3]
        if version > 1:
            r[1] = 8                               # FI_STAT_IMG_VER
            return bytes(r)
        hlen = 2176 if version == 1 else 2160
        ncomp = 6 if version == 1 else 5
        if action in (0, 0x80):                    # download: take the versions of the new image
            for i in range(ncomp):
                if len(r) >= 32 + i * 16 + 8 and r[32 + i * 16 + 1] != 0:
                    self.versions[i] = struct.unpack_from("<I", r, 32 + i * 16 + 4)[0]
            self.body = bytes(r[hlen:]) or self.body
            r[1] = 0
            return bytes(r)
        struct.pack_into("<I", r, 4, hlen + len(self.body))
        for i in range(ncomp):
            if len(r) >= 32 + (i + 1) * 16:
                struct.pack_into("<BBHIII", r, 32 + i * 16, i, 1, 0, self.versions[i],
                                 len(self.body) // ncomp, hlen)
        if action == 1 and len(r) > hlen:          # upload: header plus image
            n = min(len(self.body), len(r) - hlen)
            r[hlen:hlen + n] = self.body[:n]
        r[1] = 0
        return bytes(r)


def fs_reply(req):
    """FSAPI script command: byte 1 is the command status, byte 2 the driver error."""
    r = bytearray(req)
    if len(r) > 2:
        r[1] = r[2] = 0
    return bytes(r)


class Multipath:
    """The multipath driver's mp node (MultipathIoctl: byte 1 function, 2 subfunction, 3 status,
    4-5 virtual target, 6 LUN, 7 path index, 9 generation asked, 10 generation, the structure from
    16). It keeps the path sets (SET_PATHSET 2) and paths (SET_PATH 5) it is sent, keyed by
    target/subfunction/LUN (and path index), answers their lookups (GET_PATHSET 1, GET_PATH 4) and
    removals (3, 6), and counts CTRL_INIT (7); anything else is NOT_FOUND.

    Its own multipath target is virtual target NATIVE (the disk of scsi_devices, LUN 0), one path
    set reached over two paths: lookups of the set (target or LUN level) and of its paths are
    computed from its state; SET_PATHSET sets the load balance, SET_PATH a path's modes,
    COM_PATHSET (14) saves that configuration, RMV_PATHSET (3) deletes the saved one and returns
    to the defaults, RST_PATHSET/RST_PATH (10/11) zero the statistics and IDENT_START/STOP (8/9)
    set a port's identify flag."""

    NATIVE = 0
    LB = {0: "queue-depth", 1: "pressure", 2: "round-robin"}
    MODES = {0: "preferred", 1: "alternate", 2: "disabled"}
    IDENT = b"60060E801000ABCD0000000000000001"
    NODE = 0x50060E8010000000

    def __init__(self, address=0x2000001086C0FFEE):
        self.pathsets, self.paths, self.inits = {}, {}, 0
        self.address = address
        self.identifying = set()
        self.saved = None
        self.defaults()

    def defaults(self):
        self.lb = [0, 0]                                   # read, write: queue depth
        # per path: target port WWN, read mode, write mode, statistics
        self.mpaths = [dict(port=self.NODE | 1, modes=[0, 0]),
                       dict(port=self.NODE | 2, modes=[1, 1])]
        self.reset_stats()

    def reset_stats(self):
        for i, p in enumerate(self.mpaths):
            p["stats"] = [0x40000000 * (i + 1), 0x10000000 * (i + 1), 5000 * (i + 1),
                          3000 * (i + 1), 2000 * (i + 1), 9000, 6000, 3000]

    def config(self):
        return dict(lb=list(self.lb), modes=[list(p["modes"]) for p in self.mpaths])

    def pathset_struct(self, lun):
        d = bytearray(336)
        d[0], d[1], d[2] = len(self.mpaths), 0, 0          # online, configurable
        d[3], d[4], d[5] = self.lb[0], self.lb[1], max(lun, 0)
        struct.pack_into("<H", d, 6, len(self.IDENT))
        d[8:16], d[16:32], d[32] = b"HITACHI ", b"OPEN-V          ", 0
        d[80:80 + len(self.IDENT)] = self.IDENT
        return d

    def ctrl_struct(self, port):
        c = bytearray(96)
        struct.pack_into(">Q8xQ", c, 0, port, self.address | 1 << 48)    # port name @0, node @16
        c[32] = 8
        c[34] = 0x02 | (0x01 if port in self.identifying else 0)   # identify supported (+ on)
        struct.pack_into("<I", c, 36, 0x010200)
        c[40], c[41], c[42], c[43], c[44], c[45] = 2, 0, 0, 1, 0, 6   # PCI 02:00.0, PTP, up, 8G
        return c

    def path_struct(self, i, lun):
        p = self.mpaths[i]
        d = bytearray(768)
        struct.pack_into("<HBB", d, 0, i, max(lun, 0), 0)
        d[4], d[5] = p["modes"]
        d[6], d[7] = (2 if m == 2 else 0 if m == 0 else 1 for m in p["modes"])
        struct.pack_into(">Q8xQ", d, 8, p["port"], self.NODE)              # port name @8, node @24
        d[40], d[42] = 8, 0
        struct.pack_into("<I", d, 44, 0x0100E0 + i)
        struct.pack_into("<8Q", d, 48, *p["stats"])
        struct.pack_into("<I", d, 112, 0)
        ident = b"%s-P%d" % (self.IDENT, i)
        struct.pack_into("<HH", d, 116, len(self.IDENT), len(ident))
        d[160:160 + len(self.IDENT)] = self.IDENT
        d[416:416 + len(ident)] = ident
        d[672:768] = self.ctrl_struct(self.address + i)
        return d

    def find_path(self, r):
        n = struct.unpack_from("<H", r, 16 + 118)[0]
        ident = bytes(r[16 + 416:16 + 416 + n])
        for i in range(len(self.mpaths)):
            if ident == b"%s-P%d" % (self.IDENT, i):
                return i
        return None

    def native(self, r, func):
        lun = r[6] if r[2] == 1 else -1
        if func == 1:
            r[10] = 1
            r[16:16 + 336] = self.pathset_struct(lun)
        elif func == 4:
            if r[7] >= len(self.mpaths):
                return 3
            r[16:16 + 768] = self.path_struct(r[7], lun)
        elif func == 2:
            self.lb = [r[16 + 3], r[16 + 4]]
            r[16:16 + 336] = self.pathset_struct(lun)
        elif func == 5:
            i = self.find_path(r)
            if i is None:
                return 3
            self.mpaths[i]["modes"] = [r[16 + 4], r[16 + 5]]
            r[16:16 + 768] = self.path_struct(i, lun)
        elif func == 14:
            self.saved = self.config()
            r[16:16 + 336] = self.pathset_struct(lun)
        elif func == 3:
            self.saved = None
            self.defaults()
        elif func == 10:
            for p in self.mpaths:
                p["stats"] = [0] * 8
        elif func == 11:
            i = self.find_path(r)
            if i is None:
                return 3
            self.mpaths[i]["stats"] = [0] * 8
            r[16:16 + 768] = self.path_struct(i, lun)
        elif func in (8, 9):
            port = struct.unpack_from(">Q", r, 16)[0]
            (self.identifying.add if func == 8 else self.identifying.discard)(port)
            r[16:16 + 96] = self.ctrl_struct(port)
        else:
            return 6                                       # INV_FUNC
        return 0

    def reply(self, req):
        r = bytearray(req)
        if len(r) < 16:
            return bytes(r)
        func, key = r[1], (struct.unpack_from("<H", r, 4)[0], r[2], r[6])
        if key[0] == self.NATIVE and func != 7 and len(r) >= 16 + 96:
            r[3] = self.native(r, func)
            return bytes(r)
        store, pkey = (self.pathsets, key) if func in (1, 2, 3) else (self.paths, key + (r[7],))
        r[3] = 0
        if func == 7:
            self.inits += 1
        elif func in (2, 5):
            store[pkey] = bytes(r[16:])
        elif func in (1, 4) and pkey in store:
            n = min(len(store[pkey]), len(r) - 16)
            r[16:16 + n] = store[pkey][:n]
        elif func in (3, 6) and pkey in store:
            del store[pkey]
        else:
            r[3] = 3                                   # NOT_FOUND
        return bytes(r)

    def status_text(self, addr):
        return ("mp %s ctrl-init=%d pathsets=%s paths=%s\n" % (
            addr, self.inits, sorted(self.pathsets), sorted(self.paths))
            + "mpset %s target=%d %s saved=%s identifying=%s\n" % (
                addr, self.NATIVE, self.describe(self.config()),
                self.describe(self.saved) if self.saved else "none",
                sorted("%016x" % p for p in self.identifying)))

    def describe(self, c):
        return "read-lb=%s write-lb=%s modes=%s" % (
            self.LB.get(c["lb"][0], c["lb"][0]), self.LB.get(c["lb"][1], c["lb"][1]),
            ",".join("%s/%s" % (self.MODES.get(m[0], m[0]), self.MODES.get(m[1], m[1]))
                     for m in c["modes"]))


class Npiv:
    """The FC driver's npiv node (hba.npiv.NpivIoctl, 64 bytes, little-endian): byte 0 version,
    1 function (0 GET_INFO, 1 GET_PORT, 2 CREATE_PORT, 3 DELETE_PORT), 2 port index, 3 status
    (0 success, 1 failed, 2 not found, 3 name in use, 4 no room), u16 ports @4, u16 maximum @6,
    node WWN @16 and port WWN @24 (big-endian bytes), u8 port state @32 (1 online). It keeps the
    virtual ports it is asked to create."""

    MAX = 16

    def __init__(self, address):
        self.address, self.ports = address, []

    def reply(self, req):
        r = bytearray(req[:64].ljust(64, b"\0"))
        func, index = r[1], r[2]
        node, port = struct.unpack_from(">QQ", r, 16)
        status = 0
        if func == 1:
            if index >= len(self.ports):
                status = 2
            else:
                struct.pack_into(">QQ", r, 16, *self.ports[index])
                r[32] = 1
        elif func == 2:
            if port in (p for _, p in self.ports) or port == self.address or port == 0:
                status = 3
            elif len(self.ports) >= self.MAX:
                status = 4
            else:
                self.ports.append((node, port))
                r[32] = 1
        elif func == 3:
            if (node, port) in self.ports:
                self.ports.remove((node, port))
            else:
                status = 2
        elif func != 0:
            status = 1
        r[3] = status
        struct.pack_into("<HH", r, 4, len(self.ports), self.MAX)
        return bytes(r)

    def status_text(self, addr):
        return "npiv %s ports=[%s]\n" % (addr, ", ".join(
            "%016x/%016x" % p for p in self.ports))


# ------------------------------------------------------------------------------------------------
# The file system
# ------------------------------------------------------------------------------------------------
OPS = ("getattr", "readdir", "readlink", "open", "release", "truncate", "flush", "read", "write")


class Node:
    def __init__(self, kind, data=None, handler=None, target=None, writable=False):
        self.kind, self.data, self.handler = kind, data, handler
        self.target, self.writable = target, writable


class StandIn:
    def __init__(self, events_port):
        self.events_port = events_port
        self.mutex = threading.RLock()
        self.nodes = {"/": Node("dir")}
        self.handles, self.next_fh = {}, 1
        self.raid = None
        self.mp, self.npiv, self.ses = {}, {}, None
        for a in ADAPTERS:
            self.add_adapter(a)
        self.add("/control", Node("file", handler=self.control, writable=True))

    def add(self, path, node):
        parent = os.path.dirname(path)
        if parent not in self.nodes:
            self.add(parent, Node("dir"))
        self.nodes[path] = node

    def add_adapter(self, a):
        dev = "/devices/pci0000:00/" + a["addr"]
        host = dev + "/host0"
        self.add(dev + "/config", Node("file", data=bytearray(pci_config(a))))
        self.add(host + "/live_nvram", Node("file", data=nvram_image(a), writable=True))
        self.add(host + "/default_nvram", Node("file", data=nvram_image(a)))
        self.add(host + "/hw", Node("file", handler=lambda req, a=a: hw_reply(a, req)))
        self.add(host + "/fw", Node("file", handler=Firmware().reply))
        self.add(host + "/fs", Node("file", handler=fs_reply))
        if a["kind"] == "fc":
            self.mp[a["addr"]] = Multipath(a["address"])
            self.add(host + "/mp", Node("file", handler=self.mp[a["addr"]].reply))
            self.npiv[a["addr"]] = Npiv(a["address"])
            self.add(host + "/npiv", Node("file", handler=self.npiv[a["addr"]].reply))
            # the multipath disk the operating system sees (bus target LUN type vendor product
            # revision blocks block-size)
            self.add(host + "/scsi_devices", Node("file", data=bytearray(
                b"0 %d 0 0 HITACHI OPEN-V 6008 209715200 512\n" % Multipath.NATIVE)))
        if a["kind"] == "hba":
            self.ses = ses.Enclosure()
            self.add(host + "/scsi_devices", Node("file", data=bytearray(
                b"%d %d %d 13 PELRAVEX ENCL-12 0100 0 0\n" % (self.ses.bus, self.ses.target,
                                                             self.ses.lun))))
            self.add(host + "/scsi", Node("file", handler=self.ses.reply))
        if a["kind"] == "raid":
            self.raid = raid.RaidFirmware(notify=lambda payload, a=a: self.send_event(a, payload))
            self.add(host + "/vda", Node("file", handler=self.raid.handle))
        self.add("/bus/pci/devices/" + a["addr"],
                 Node("link", target="../../../devices/pci0000:00/" + a["addr"]))
        self.add("/bus/pci/drivers/%s/%s" % (a["driver"], a["addr"]),
                 Node("link", target="../../../../devices/pci0000:00/" + a["addr"]))
        self.add("/bus/pci/drivers/%s/info/file_version" % a["driver"],
                 Node("file", data=bytearray(b"%d.%d.%d.%d\n" % DRIVER_VERSION)))

    def send_event(self, a, payload):
        """The driver's event datagram: 'ATTO' tag (native order), PCI bus, devfn, then payload."""
        bus, devfn = bus_devfn(a)
        msg = struct.pack("=IBBxx", 0x4154544F, bus, devfn) + payload
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
            s.sendto(msg[:256], ("127.0.0.1", self.events_port))

    def control(self, req):
        words = req.decode("ascii", "replace").split()
        if not words:
            return (self.raid.status_text()
                    + "".join(mp.status_text(addr) for addr, mp in self.mp.items())
                    + "".join(n.status_text(addr) for addr, n in self.npiv.items())
                    + self.ses.status_text()).encode()
        try:
            if words[0] == "fail-disk":
                self.raid.fail_disk(int(words[1]))
            elif words[0] == "restore-disk":
                self.raid.restore_disk(int(words[1]))
            elif words[0] == "set-smart":
                self.raid.set_smart(*[int(w, 0) for w in words[1:5]])
            elif words[0] == "ses":
                self.ses.set_element(words[1], int(words[2]), words[3], *words[4:5])
            else:
                return b"ERROR unknown command\n"
        except (IndexError, ValueError, KeyError, TypeError) as e:
            return ("ERROR %s\n" % e).encode()
        return b"OK\n"

    # ---- FUSE operations: only OPS (no lock operation, so the kernel keeps file locks itself) ----
    def __call__(self, op, *args):
        f = getattr(self, op, None) if op in OPS else None
        if f is None:
            raise fuse.FuseOSError(errno.ENOSYS)
        with self.mutex:
            return f(*args)

    def node(self, path):
        n = self.nodes.get(path)
        if n is None:
            raise fuse.FuseOSError(errno.ENOENT)
        return n

    def getattr(self, path, fh=None):
        n, now = self.node(path), time.time()
        st = dict(st_nlink=1, st_uid=0, st_gid=0, st_atime=now, st_mtime=now, st_ctime=now)
        if n.kind == "dir":
            st.update(st_mode=stat.S_IFDIR | 0o755, st_nlink=2)
        elif n.kind == "link":
            st.update(st_mode=stat.S_IFLNK | 0o777, st_size=len(n.target))
        else:
            st.update(st_mode=stat.S_IFREG | (0o644 if n.writable or n.handler else 0o444),
                      st_size=len(n.data) if n.data is not None else 4096)
        return st

    def readdir(self, path, fh):
        self.node(path)
        prefix = path.rstrip("/") + "/"
        names = {p[len(prefix):].split("/")[0] for p in self.nodes if p.startswith(prefix)}
        return [".", ".."] + sorted(n for n in names if n)

    def readlink(self, path):
        return self.node(path).target

    def open(self, path, flags):
        n = self.node(path)
        if n.kind != "file":
            raise fuse.FuseOSError(errno.EISDIR)
        if (flags & os.O_ACCMODE) != os.O_RDONLY and not (n.writable or n.handler):
            raise fuse.FuseOSError(errno.EACCES)
        fh, self.next_fh = self.next_fh, self.next_fh + 1
        self.handles[fh] = {"req": bytearray(), "reply": None}
        return fh

    def release(self, path, fh):
        self.handles.pop(fh, None)
        return 0

    def truncate(self, path, length, fh=None):
        return 0

    def flush(self, path, fh):
        n, h = self.node(path), self.handles[fh]
        if n.handler is not None and h["req"] and h["reply"] is None:
            h["reply"] = bytes(n.handler(bytes(h["req"])))   # a request closed without a read,
        return 0                                             # e.g. echo fail-disk 1 > control

    def read(self, path, size, offset, fh):
        n, h = self.node(path), self.handles[fh]
        if n.handler is None:
            return bytes(n.data[offset:offset + size])
        if h["reply"] is None:                    # answer the request written on this handle
            h["reply"] = bytes(n.handler(bytes(h["req"])))
        return h["reply"][offset:offset + size]

    def write(self, path, data, offset, fh):
        n, h = self.node(path), self.handles[fh]
        buf = n.data if n.handler is None else h["req"]
        if n.handler is not None and offset == 0:  # a new request starts at offset 0
            buf = h["req"] = bytearray()
            h["reply"] = None
        if len(buf) < offset + len(data):
            if n.handler is None:                 # a stored image keeps its size
                raise fuse.FuseOSError(errno.ENOSPC)
            buf.extend(bytes(offset + len(data) - len(buf)))
        buf[offset:offset + len(data)] = data
        return len(data)


def main(argv):
    if len(argv) >= 3 and argv[1] == "mount":
        port = 54414
        # the library runs /sbin/modinfo <driver>; a copy of an older stand-in is replaced
        ours = os.path.join(os.path.dirname(os.path.abspath(__file__)), "modinfo")
        there = open("/sbin/modinfo", "rb").read() if os.path.exists("/sbin/modinfo") else None
        if there is None or (b"Stand-in for /sbin/modinfo" in there
                             and there != open(ours, "rb").read()):
            shutil.copy(ours, "/sbin/modinfo")
        if "--events-port" in argv:
            port = int(argv[argv.index("--events-port") + 1])
        # direct_io: every read and write reaches this process, none is served from a cache
        fuse.FUSE(StandIn(port), argv[2], foreground=True, direct_io=True, big_writes=True,
                  max_write=131072)
        return 0
    if len(argv) >= 3 and argv[1] in ("fail-disk", "restore-disk", "set-smart", "ses", "status"):
        cmd = " ".join([argv[1]] + argv[3:]) if argv[1] != "status" else ""
        fd = os.open(os.path.join(argv[2], "control"), os.O_RDWR)
        try:
            os.write(fd, cmd.encode() or b" ")
            os.lseek(fd, 0, os.SEEK_SET)
            out = b""
            while True:
                chunk = os.read(fd, 65536)
                if not chunk:
                    break
                out += chunk
        finally:
            os.close(fd)
        sys.stdout.write(out.decode())
        return 0 if not out.startswith(b"ERROR") else 1
    sys.stderr.write(__doc__)
    return 2


if __name__ == "__main__":
    sys.exit(main(sys.argv))
