"""A plain SES enclosure behind the device stand-in's SAS HBA (see standin.py), reached by SCSI
pass-through through the adapter's "scsi" node.

Request (written at offset 0 of host0/scsi): 32-byte little-endian header, then the data-out bytes:
u16 bus @0, u16 target @2, u32 lun @4, u8 direction @8 (0 none, 1 in, 2 out), u8 CDB length @9,
u32 data length @12 (the allocation or transfer length), 16 CDB bytes @16.
Reply (the next read): the same header with u8 SCSI status @10 (0 GOOD, 2 CHECK CONDITION) and u32
data length @12 = bytes returned, 32 bytes of sense data @32, the data-in bytes from 64.

The enclosure answers INQUIRY (peripheral type 0x0D), TEST UNIT READY and RECEIVE DIAGNOSTIC
RESULTS for page 1 (configuration: one enclosure with power supplies, fans, temperature sensors and
disk slots) and page 2 (enclosure status), which is computed from the elements' state. Anything
else, or another target, is CHECK CONDITION / ILLEGAL REQUEST.
"""
import struct

# SES element status codes
CODES = {"unsupported": 0, "ok": 1, "critical": 2, "noncritical": 3, "unrecoverable": 4,
         "not-installed": 5, "unknown": 6, "not-available": 7}
# element type -> (SES type code, type descriptor text)
TYPES = {"psu": (0x02, b"Power Supply"), "fan": (0x03, b"Cooling Fan"),
         "temp": (0x04, b"Temperature Sensor"), "slot": (0x01, b"Disk Slot")}
ORDER = ("psu", "fan", "temp", "slot")
GENERATION = 1


class Enclosure:
    """State of the enclosure's elements: each has a status code and a value (fan: rpm,
    temperature sensor: degrees C, slot: its number)."""

    def __init__(self, bus=0, target=2, lun=0):
        self.bus, self.target, self.lun = bus, target, lun
        self.vendor, self.product, self.revision = b"PELRAVEX", b"ENCL-12", b"0100"
        self.logical_id = 0x5001086000B2C0FE
        self.elements = {
            "psu": [[1, 0], [1, 0]],
            "fan": [[1, 4200], [1, 4300], [1, 4100]],
            "temp": [[1, 31], [1, 34]],
            "slot": [[1, i] for i in range(4)],
        }

    def set_element(self, kind, index, code, value=None):
        """Control command "ses TYPE INDEX CODE [VALUE]"; TYPE psu, fan, temp or slot."""
        e = self.elements[kind][index]
        e[0] = CODES[code] if code in CODES else int(code, 0)
        if value is not None:
            e[1] = int(value, 0)

    def status_text(self):
        return "ses %s\n" % " ".join("%s=%s" % (k, self.elements[k]) for k in ORDER)

    # ------------------------------------------------------------------------------ SES pages
    def page1(self):
        desc = struct.pack("<BBBB", 0x11, 0, len(ORDER), 36) + struct.pack(">Q", self.logical_id)
        desc += self.vendor.ljust(8) + self.product.ljust(16) + self.revision.ljust(4)
        heads = b"".join(struct.pack("BBBB", TYPES[k][0], len(self.elements[k]), 0,
                                     len(TYPES[k][1])) for k in ORDER)
        texts = b"".join(TYPES[k][1] for k in ORDER)
        body = struct.pack(">I", GENERATION) + desc + heads + texts
        return struct.pack(">BBH", 0x01, 0, len(body)) + body

    def page2(self):
        flags = 0
        body = struct.pack(">I", GENERATION)
        for k in ORDER:
            body += bytes(4)                               # overall element: unsupported
            for code, value in self.elements[k]:
                body += self.element(k, code, value)
                flags |= {2: 0x02, 3: 0x04, 4: 0x01}.get(code, 0)  # CRIT, NON-CRIT, UNRECOV
        return struct.pack(">BBH", 0x02, flags, len(body)) + body

    @staticmethod
    def element(kind, code, value):
        failed = code in (2, 4)
        b0 = code & 0x0F
        if kind == "psu":
            b3 = (0x40 | 0x01) if failed else 0x20         # FAIL + DC FAIL, or REQUESTED ON
            if code == 3:
                b3 |= 0x04                                 # TEMP WARN
            if code == 5:
                b3 = 0x10                                  # OFF
            return bytes([b0, 0, 0, b3])
        if kind == "fan":
            speed = max(0, min(value // 10, 0x7FF))
            scode = 0 if value == 0 else max(1, min(7, value // 1000))
            return bytes([b0, (speed >> 8) & 0x07, speed & 0xFF, (0x40 if failed else 0) | scode])
        if kind == "temp":
            b3 = 0x08 if failed else 0x04 if code == 3 else 0
            return bytes([b0, 0x40 if failed else 0, max(0, min(value + 20, 255)), b3])
        return bytes([b0, value & 0xFF, 0, 0])             # device slot: its address

    def inquiry(self):
        d = bytearray(36)
        d[0], d[2], d[3], d[4] = 0x0D, 0x05, 0x02, 31
        d[6] = 0x40                                         # ENCSERV
        d[8:16], d[16:32], d[32:36] = self.vendor.ljust(8), self.product.ljust(16), self.revision
        return bytes(d)

    # ------------------------------------------------------------------------------ pass-through
    def reply(self, req):
        r = bytearray(req[:32].ljust(32, b"\0"))
        bus, target, lun = struct.unpack_from("<HHI", r, 0)
        alloc = struct.unpack_from("<I", r, 12)[0]
        cdb = bytes(r[16:16 + max(1, min(r[9], 16))])
        data, sense = b"", bytes(32)
        op = cdb[0]
        if (bus, target, lun) != (self.bus, self.target, self.lun):
            status, sense = 2, sense_data(0x05, 0x25)      # LOGICAL UNIT NOT SUPPORTED
        elif op == 0x00:                                   # TEST UNIT READY
            status = 0
        elif op == 0x12:                                   # INQUIRY
            status, data = 0, self.inquiry()
        elif op == 0x1C and len(cdb) >= 3 and cdb[2] in (1, 2):   # RECEIVE DIAGNOSTIC RESULTS
            status, data = 0, self.page1() if cdb[2] == 1 else self.page2()
        else:
            status, sense = 2, sense_data(0x05, 0x20)      # INVALID COMMAND OPERATION CODE
        data = data[:alloc]
        r[10] = status
        struct.pack_into("<I", r, 12, len(data))
        return bytes(r) + sense + data


def sense_data(key, asc, ascq=0):
    s = bytearray(32)
    s[0], s[2], s[7], s[12], s[13] = 0x70, key, 10, asc, ascq
    return bytes(s)
