#!/usr/bin/env python3
"""Writes the game's data pack beside this script: Data.table, Data0 and hkb40.png.

Data.table holds one entry per id: the id byte, an int offset (offset / 100000 names the file
/DataN, offset % 100000 the position in it) and an unsigned short size. Data0 holds the entries.
Art is blank one-colour PNG placeholders, sounds are silent placeholders, and the levels are
the plain layouts below, read by GameCanvas.loadLevel. Run: python3 make_pack.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(width, height, rgb):
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


def midi(seconds):
    # Format 0, 96 ticks a quarter at the default 120 bpm: 192 ticks a second, no notes at all.
    ticks = int(seconds * 192)
    vlq = [ticks & 0x7f]
    ticks >>= 7
    while ticks:
        vlq.insert(0, 0x80 | (ticks & 0x7f))
        ticks >>= 7
    track = bytes(vlq) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def amr(frames):
    # AMR-NB file of NO_DATA frames (type 15), 20 ms each.
    return b'#!AMR\n' + b'\x7c' * frames


def level(hill, logo, free, seconds, objects, links, checkpoints, columns, cells):
    """objects: (kind, x, lane); links: (index, 0, target) or (index, 1, col, row, width, height);
    checkpoints: (x, kind, text id); cells: {(column, lane): terrain value}."""
    out = bytes([hill, logo, 1 if free else 0, seconds, len(objects)])
    for kind, x, lane in objects:
        out += struct.pack('>BHB', kind, x, lane)
    out += bytes([len(links)])
    for link in links:
        out += bytes(link)
    out += bytes([len(checkpoints)])
    for x, kind, text in checkpoints:
        out += struct.pack('>hBB', x, kind, text)
    out += struct.pack('>h', columns) + bytes(columns)
    terrain = bytearray(columns * 4)
    for (column, lane), value in cells.items():
        terrain[column * 4 + 3 - lane] = value
    return out + bytes(terrain)


# Layouts, x in units (a column is 3 units).
INTRO = level(1, 1, False, 120, [(80, 5, 0), (81, 7, 1), (82, 9, 2), (83, 11, 3), (95, 13, 0)], [],
              [(20, 0, 0)], 14, {(5, 0): 2, (6, 0): 3, (9, 3): 1})
WORMS = level(2, 2, False, 120, [(3, 12, 0), (3, 14, 2)], [], [(6, 1, 1)], 14, {(7, 1): 1})
TURRET = level(3, 3, False, 120, [(5, 10, 2), (4, 14, 1)], [], [(6, 1, 2)], 14, {(2, 2): 3})
SWORD = level(1, 2, False, 120, [(8, 14, 1), (81, 10, 3)], [], [(6, 1, 4)], 14, {(8, 3): 2})
CARTS = level(2, 3, True, 120, [(2, 12, 0), (2, 20, 2), (82, 16, 1)], [], [], 14, {})
SWITCHES = level(3, 1, False, 150, [(100, 4, 0), (99, 9, 1), (100, 4, 2), (3, 30, 1), (6, 34, 0)],
                 [(0, 0, 1), (2, 1, 5, 0, 1, 4)], [(26, 0, 5)], 14, {(5, 0): 1, (5, 1): 1, (5, 2): 1, (5, 3): 1})
BOSS11 = level(1, 3, False, 200, [(9, 5, 1)], [], [], 6, {})
BOSS22 = level(2, 1, False, 200, [(10, 6, 2), (99, 14, 0), (99, 14, 1), (99, 14, 2), (99, 14, 3)], [], [], 8, {})
BOSS33 = level(3, 2, False, 250, [(12, 6, 1)], [], [], 6, {})

CYCLE = [INTRO, WORMS, TURRET, SWORD, CARTS, SWITCHES]
LEVELS = {}
for number in range(1, 34):
    LEVELS[100 + number] = {11: BOSS11, 22: BOSS22, 33: BOSS33}.get(number, CYCLE[(number - 1) % len(CYCLE)])

GREY, DARK, SKY, GREEN = (128, 128, 128), (40, 40, 40), (90, 140, 200), (60, 140, 60)
# id: (width, height, colour), each big enough for the regions the code draws from it. A sheet
# drawn facing either way holds its mirrored frames in a second row of the same height.
IMAGES = {
    1: (48, 672, (230, 200, 40)), 2: (120, 48, GREY), 3: (200, 64, (180, 60, 60)), 4: (80, 48, GREY),
    5: (54, 63, (150, 90, 40)), 6: (96, 48, (160, 60, 160)), 7: (24, 24, GREY), 8: (224, 64, (200, 80, 40)),
    9: (288, 96, (120, 40, 40)), 10: (124, 25, (120, 40, 120)), 11: (48, 60, GREY), 12: (74, 32, (40, 40, 120)),
    13: (156, 50, GREY), 14: (392, 64, GREY), 20: (48, 12, DARK), 21: (48, 60, GREY), 22: (48, 48, GREEN),
    23: (48, 48, (70, 120, 70)), 24: (48, 48, (80, 100, 60)), 25: (96, 160, GREY), 26: (128, 12, DARK),
    27: (65, 24, (200, 60, 60)), 28: (144, 80, SKY), 29: (144, 80, (120, 160, 210)), 30: (144, 80, (70, 110, 170)),
    31: (160, 700, (230, 230, 230)), 32: (422, 12, (110, 80, 50)), 42: (17, 12, (250, 250, 120)),
    43: (9, 9, (60, 60, 60)), 44: (83, 13, (250, 250, 250)), 45: (24, 24, GREY), 50: (90, 16, GREEN),
    51: (53, 32, (200, 160, 40)), 52: (128, 128, (30, 50, 90)), 64: (17, 16, (220, 40, 40)),
    65: (16, 16, (240, 120, 120)), 66: (12, 13, (240, 220, 40)), 67: (30, 12, (40, 200, 40)),
    95: (22, 24, (200, 200, 200)), 99: (8, 73, (100, 100, 100)), 100: (32, 24, (40, 160, 200)),
}
SOUNDS = {70: amr(10), 71: amr(40), 72: amr(10), 73: midi(0.8), 74: amr(10), 75: midi(0.5),
          76: amr(10), 77: amr(10), 78: midi(240)}


def main():
    entries = {}
    for key, (width, height, colour) in IMAGES.items():
        entries[key] = png(width, height, colour)
    entries.update(SOUNDS)
    entries.update(LEVELS)
    blob = bytearray()
    table = bytearray()
    placed = {}
    for key in sorted(entries):
        data = entries[key]
        if data not in placed:
            placed[data] = len(blob)
            blob += data
        table += struct.pack('>BiH', key, placed[data], len(data))
    assert len(blob) < 100000
    with open(os.path.join(HERE, 'Data0'), 'wb') as f:
        f.write(blob)
    with open(os.path.join(HERE, 'Data.table'), 'wb') as f:
        f.write(table)
    with open(os.path.join(HERE, 'hkb40.png'), 'wb') as f:
        f.write(png(68, 32, (200, 40, 40)))


if __name__ == '__main__':
    main()
