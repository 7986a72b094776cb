#!/usr/bin/env python3
"""Writes every data file of the game into src/main/resources/ (Python 3, stdlib only).

Run from the project root:  python3 tools/makedata.py
The output is deterministic; re-running rewrites the same bytes.

Files (names as in GameData.resourcePaths):
  animdata.bin        608 animation elements (coloured rectangles, areas, markers)
  color.bin           62-colour palette
  image.bin           1772 sprite regions
  master.png, frontend_mainmenu.png, mis_heads.png   blank 8x8 placeholders (the art is missing)
  strips_levels.bin   image keys with group masks, and one table per level (one entry per map)
  weapons.bin, enemy_wave.bin, object_props.bin      GameData2 tables 1-3
  map_XX_YY_*.bin     the 24 maps (format: see TileMap.java)
"""

import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
GAMEDATA = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed', 'GameData.java')


def read_gamedata():
    src = open(GAMEDATA, encoding='utf-8').read()
    paths = re.findall(r'"(/[^"]*)"', re.search(r'resourcePaths\s*=\s*\{(.*?)\};', src, re.S).group(1))
    tiles = [int(v) for v in re.findall(r'-?\d+', re.search(r'short\[\]\s*tileMap\s*=\s*\{(.*?)\};', src, re.S).group(1))]
    return paths, tiles


PATHS, TILEMAP = read_gamedata()


def res_id(name):
    return PATHS.index('/' + name)


def slot_of(name):
    return TILEMAP.index(res_id(name))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


class Out:
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v)

    def s8(self, v):
        self.b += struct.pack('>b', v)

    def s16(self, v):
        self.b += struct.pack('>h', v)

    def s32(self, v):
        self.b += struct.pack('>i', v)

    def s64(self, v):
        self.b += struct.pack('>q', v)


# ---------------------------------------------------------------- palette

PALETTE = [
    (0, 0, 0),        # 0 black
    (255, 255, 255),  # 1 white
    (255, 217, 15),   # 2 yellow
    (60, 170, 220),   # 3 role: hero
    (200, 110, 40),   # 4 role: minion
    (160, 50, 170),   # 5 role: boss
    (25, 25, 30),     # 6 near black
    (240, 190, 160),  # 7 pale orange
    (210, 40, 40),    # 8 red
    (60, 160, 60),    # 9 green
    (30, 30, 40),     # 10 shadow
    (240, 140, 30),   # 11 orange
    (140, 60, 170),   # 12 purple
    (130, 80, 40),    # 13 brown
    (20, 30, 80),     # 14 loading background
    (120, 180, 240),  # 15 light blue
    (30, 40, 90),     # 16 navy
    (100, 110, 50),   # 17 olive
    (128, 128, 128),  # 18 grey
    (190, 190, 190),  # 19 light grey
    (40, 60, 140),    # 20 police blue
    (255, 240, 120),  # 21 spark yellow
    (80, 50, 30),     # 22 dark brown
    (120, 170, 230),  # 23 sky
    (250, 150, 180),  # 24 pink
    (60, 200, 200),   # 25 cyan
]
# per level: wall, wall dark, window, floor, floor 2, marking (from index 26)
LEVEL_TILES = [
    [(150, 70, 50), (105, 50, 35), (70, 90, 120), (170, 170, 160), (75, 75, 80), (230, 220, 120)],     # downtown
    [(210, 190, 150), (165, 145, 110), (140, 190, 220), (220, 210, 190), (195, 185, 165), (180, 80, 80)],  # mall
    [(60, 70, 120), (40, 45, 90), (150, 150, 200), (115, 115, 125), (90, 90, 100), (220, 200, 80)],   # channel 6
    [(200, 80, 150), (150, 50, 110), (250, 220, 90), (230, 200, 140), (210, 180, 120), (80, 170, 220)],  # krustyland
    [(120, 30, 40), (80, 20, 25), (220, 200, 120), (180, 160, 120), (160, 140, 100), (240, 230, 200)],  # GOP HQ
    [(40, 80, 60), (25, 55, 40), (200, 180, 100), (110, 80, 60), (90, 65, 50), (170, 40, 40)],       # mansion
]
for t in LEVEL_TILES:
    PALETTE.extend(t)
assert len(PALETTE) == 62


def tile_colour(level, k):
    return 26 + 6 * level + k


WALL, WALL_DARK, WINDOW, FLOOR, FLOOR2, MARK = range(6)


def make_palette():
    return bytes(c for rgb in PALETTE for c in rgb)


# ---------------------------------------------------------------- PNG placeholders

def png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0\0\0\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


PNG_SIZE = 8
# loaded at start-up (SpriteData.loadBank) and through the strips_levels keys
PNG_NAMES = ['master.png', 'frontend_mainmenu.png', 'mis_heads.png']
# image key -> group mask: bit 0 = front end (load step 8), bit 1 + level = LevelScene.imageMask()
KEYS = [('frontend_mainmenu.png', 1), ('mis_heads.png', 0x7e)]


# ---------------------------------------------------------------- image.bin

SWAP_ROWS = 6   # rows 0-5: the mis_heads sprites of the head swap tables (elements 304-309)


def make_images():
    o = Out()
    heads, master = slot_of('mis_heads.png'), slot_of('master.png')
    for i in range(1772):
        o.u8(heads if i < SWAP_ROWS else master)
        for v in (0, 0, PNG_SIZE, PNG_SIZE):
            o.s16(v)
    return bytes(o.b)


# ---------------------------------------------------------------- animdata.bin

# actors are plain shapes in the colour of their role
HERO, MINION, BOSS = 3, 4, 5
BOSSES = [  # (first, last, w, h, reach)
    (12, 39, 28, 50, 40),       # Bumblebee Man (DashBoss)
    (40, 89, 44, 64, 26),       # Mr. Burns' mech (TurretBoss)
    (210, 227, 28, 52, 22),     # Kent Brockman (BossShip)
    (228, 244, 28, 52, 22),     # Krusty (Hunter)
    (267, 277, 26, 46, 20),     # Mayor Quimby
    (278, 300, 26, 56, 22),     # Sideshow Mel (ChaserSprite3)
    (356, 375, 28, 52, 60),     # Roger Meyers Jr. (SpawnerShip)
    (468, 485, 28, 56, 22),     # Rich Texan (BossSprite)
    (486, 500, 24, 50, 20),     # Smithers (ChaserSprite)
    (535, 551, 24, 46, 20),     # Squeaky-Voiced Teen (TrafficBoss)
    (572, 585, 30, 50, 55),     # Chief Wiggum (ChaserSprite2)
    (586, 601, 32, 60, 24),     # Rainier Wolfcastle (BossEnemy)
]
LIMO = (253, 266)
BURNS = (40, 87)   # the mech stands deeper than the hero: its lined-up checks need his whole depth inside its own
PICKUPS = {203: 24, 204: 9, 205: 8, 206: 15, 207: 2, 208: 11}
# projectile and object animations (object_props key 9): kind -> element
OBJECT_ANIMS = {
    7: 376, 14: 377, 19: 378, 20: 379, 22: 380, 24: 381, 25: 381, 26: 381, 27: 382, 28: 382,
    29: 383, 30: 384, 31: 385, 32: 386, 33: 387, 34: 388, 35: 388, 36: 389, 37: 390, 38: 391,
    39: 382, 40: 392, 41: 394, 42: 395, 43: 387, 44: 396, 45: 397, 46: 397, 47: 398, 48: 399,
    49: 401, 50: 399, 51: 402, 52: 403, 53: 404, 92: 405,
}
OBJECT_SHAPES = {  # element -> (w, h, colour)
    376: (20, 20, 13), 377: (56, 24, 8), 378: (10, 6, 11), 379: (8, 16, 18), 380: (10, 6, 19),
    381: (8, 8, 18), 382: (6, 6, 21), 383: (6, 10, 8), 384: (16, 20, 13), 385: (10, 10, 6),
    386: (6, 18, 22), 387: (10, 10, 12), 388: (6, 6, 25), 389: (10, 12, 9), 390: (12, 12, 24),
    391: (10, 6, 24), 392: (8, 14, 11), 394: (10, 10, 15), 395: (6, 6, 9), 396: (8, 8, 13),
    397: (8, 8, 11), 398: (8, 12, 12), 399: (10, 10, 2), 401: (10, 10, 0), 402: (6, 20, 18),
    403: (14, 14, 17), 404: (8, 8, 19), 405: (12, 16, 25),
}
DOORS = (530, 531, 532, 533)   # spawner door: closed, opening, open, closing
CRITTERS = (440, 465)          # object_props keys 5/6/7 of kinds 97-109
CRITTER_COLOURS = [13, 18, 6, 22, 19, 13, 18, 11, 13, 18]


def figure(w, h, colour, frame):
    """Records of a standing figure in one colour: legs, body, top and a dark mark on the forward side."""
    hh, th = h // 5, h * 2 // 5
    lh = h - hh - th
    hw = max(w * 3 // 5, 4)
    recs = [(10, colour)]
    if frame % 2 == 1:   # stride
        lw = (w - 4) // 2 - 1
        recs += [(4, -w // 2 + 1, -lh, lw, lh), (4, w // 2 - 1 - lw, -lh, lw, lh)]
    else:
        recs += [(4, -w // 2 + 2, -lh, w - 4, lh)]
    recs += [(4, -w // 2, -lh - th, w, th), (4, -hw // 2, -h, hw, hh),
             (10, 0), (4, hw // 2 - 3, -h + 2, 2, 2)]
    return recs


def box(w, h, colour, y=None, arc=False):
    return [(10, colour), (6 if arc else 4, -w // 2, -h if y is None else y, w, h)]


def markers(w, h):
    return [(7, w // 2 - 2, -h // 2), (7, w // 2 + 4, -h * 3 // 5), (7, 0, -h - 2),
            (7, w // 4, -h - 6), (7, w // 2, -h * 3 // 4)]


def element(e):
    """Returns a list of frames, each (time ms, records)."""
    frames = 3
    time = 100
    reach = 0
    draw = None     # function(frame) -> records
    w, h = 10, 10
    area_w = None

    if e == 393:                     # "none": nothing drawn
        frames = 1
        draw = lambda f: []
    elif e in (95, 96):              # shadows
        w, h = (24, 8) if e == 95 else (16, 6)
        frames = 1
        draw = lambda f: box(w, h, 10, y=-h // 2, arc=True)
    elif e == 552:                   # loading spinner
        frames, w, h = 8, 26, 26
        ring = [(10, -1), (7, -7), (0, -10), (-7, -7), (-10, -1), (-7, 6), (0, 9), (7, 6)]

        def draw(f):
            recs = [(10, 18)]
            for k, (x, y) in enumerate(ring):
                if k != f:
                    recs.append((6, x - 2, y - 2, 5, 5))
            x, y = ring[f]
            return recs + [(10, 1), (6, x - 3, y - 3, 7, 7)]
    elif 304 <= e <= 309:            # head swap tables: frame 0 holds sprite records only
        return [(100, [(0, e - 304, 0, 0)])]
    elif 125 <= e <= 173:            # Homer
        w, h, reach = 24, 48, 20
        draw = lambda f: figure(w, h, HERO, f)
    elif 310 <= e <= 355:            # minions
        w, h, reach = 24, 44, 16
        draw = lambda f: figure(w, h, MINION, f)
    elif LIMO[0] <= e <= LIMO[1]:    # Quimby's limo
        w, h, reach = 80, 32, 10

        def draw(f):
            return (box(w, h - 8, BOSS, y=-h + 2) + [(10, 15), (4, -w // 4, -h + 6, w // 2, 8),
                                                     (10, 18), (6, -w // 2 + 6, -10, 12, 12), (6, w // 2 - 18, -10, 12, 12)])
    elif e == 88:                    # Burns' target reticle
        w, h = 16, 16
        draw = lambda f: [(10, 8), (5, -8, -8, 16, 16), (8, -8, 0, 8, 0), (8, 0, -8, 0, 8)]
    elif 176 <= e <= 187:            # boss portraits (HUD)
        w, h, frames = 16, 16, 1
        draw = lambda f: box(w, h, 1) + box(w - 2, h - 2, BOSS, y=-h + 1)
    elif 188 <= e <= 202:            # HUD icons
        w, h, frames = 12, 12, 1
        draw = lambda f: box(w, h, 7, y=-h // 2)
    elif 203 <= e <= 208:            # pickups
        w, h, frames = 12, 12, 2
        draw = lambda f: box(w, h, PICKUPS[e], y=-h - (f % 2), arc=True)
    elif e in OBJECT_SHAPES:         # props, weapons and shots
        w, h, c = OBJECT_SHAPES[e]
        frames = 2
        draw = lambda f: box(w, h, c)
    elif e in DOORS or e == 534:     # spawn door
        w, h = 28, 44
        shades = {530: (13, 13, 13), 531: (13, 0, 0), 532: (0, 0, 0), 533: (0, 0, 13), 534: (13, 13, 13)}[e]
        draw = lambda f: box(w + 4, h + 2, 22) + box(w, h, shades[f], y=-h)
    elif e == 603:                   # chopper (drawn high above its ground point)
        w, h = 64, 24
        draw = lambda f: ([(10, 16), (4, -w // 2, -130, w, h), (10, 0), (4, -w // 2 - 8, -134, w + 16, 3) if f % 2 == 0
                           else (4, -w // 4, -134, w // 2, 3), (8, 0, -106, 0, -40)])
    elif e == 400:                   # trap (mine)
        w, h, frames = 16, 6, 2
        draw = lambda f: box(w, h, 18 if f == 0 else 8, y=-h // 2, arc=True)
    elif e == 428:                   # moving hazard
        w, h = 20, 10
        draw = lambda f: box(w, h, 9 if f != 1 else 21)
    elif CRITTERS[0] <= e <= CRITTERS[1] or e in (174, 175):
        frames = 4
        kind = 97 + (e - CRITTERS[0]) // 2 if e <= CRITTERS[1] else 102
        w, h = {100: (36, 24), 101: (16, 10), 102: (28, 16)}.get(kind, (18, 12))
        reach = 6
        c = CRITTER_COLOURS[(kind - 97) % len(CRITTER_COLOURS)]
        draw = lambda f: box(w, h, c, y=-h - (f % 2)) + [(10, 0), (4, w // 2 - 4, -h + 2 - (f % 2), 2, 2)]
    else:
        for first, last, bw, bh, br in BOSSES:
            if first <= e <= last:
                w, h, reach = bw, bh, br
                draw = lambda f: figure(w, h, BOSS, f)
                break
        else:                        # effects: dust, sparks, debris
            w, h, frames = 10, 10, 2
            colour = {90: 19, 92: 1, 93: 21, 94: 1, 209: 1}.get(e, 21)

            def draw(f):
                s = 10 - 4 * f
                return [(10, colour), (4, -s // 2, -h // 2 - 1, s, 2), (4, -1, -h // 2 - s // 2, 2, s)]

    out = []
    for f in range(frames):
        recs = list(draw(f))
        aw = w if f == 0 else w + reach
        d = 24 if BURNS[0] <= e <= BURNS[1] else 12
        recs.append((2, -w // 2, -d // 2, aw, d))
        recs += markers(w, h) if e != 534 else [(7, 0, 10)] + markers(w, h)[1:]
        if e == 144:                 # Homer's grab hold: the held minion stands on the ground in front of him
            recs[-5] = (7, w // 2 - 2, 0)
        elif e == 329:               # minion thrown over Homer's shoulder: it travels behind him frame by frame
            recs[-5] = (7, w // 2 - 2 + 20 * f, -h // 2)
        out.append((time, recs))
    return out


def make_anim():
    o = Out()
    for e in range(608):
        frames = element(e)
        assert 1 <= len(frames) < 256
        o.u8(len(frames))
        for time, recs in frames:
            assert time > 0 and len(recs) < 256
            o.s16(time)
            o.u8(len(recs))
            for r in recs:
                t = r[0]
                o.u8(t)
                if t in (0, 11):          # sprite, x, y
                    o.s16(r[1])
                    o.s16(r[2])
                    o.s16(r[3])
                elif t == 10:
                    o.s8(r[1])
                elif t == 7:
                    o.s16(r[1])
                    o.s16(r[2])
                elif t in (1, 2, 3, 4, 5, 6, 8):
                    for v in r[1:5]:
                        o.s16(v)
                else:
                    raise ValueError('record type %d' % t)
    return bytes(o.b)


# ---------------------------------------------------------------- GameData2 tables

def make_weapons():
    o = Out()
    o.s8(0)       # objectTable: unused
    rows = []
    for k in (29, 31, 36, 40, 41, 47, 48, 50):
        rows.append((k, 17, 1, 1))
    rows.append((30, 18, 1, 1))
    rows += [(32, 23, 5, 1), (51, 23, 5, 1), (19, 17, 99, 0), (20, 23, 99, 0)]
    o.s8(len(rows))
    for kind, action, durability, carryable in rows:
        for v in (kind, action, durability, carryable, 0):
            o.s16(v)
    return bytes(o.b)


def make_waves():
    return bytes([0])


SPAWNER_DOORS = list(range(54, 62)) + [63, 64]


def make_props():
    pairs = []
    for kind in range(54, 68):
        if kind in SPAWNER_DOORS:
            anims = (393,) + DOORS
        else:
            anims = (393, 393, 393, 393, 393)
        for key, anim in enumerate(anims):
            pairs.append((kind, key, anim))
    for kind in range(97, 110):
        base = CRITTERS[0] + 2 * (kind - 97)
        pairs += [(kind, 5, base), (kind, 6, base + 1), (kind, 7, base + 1)]
    for kind in sorted(OBJECT_ANIMS):
        pairs.append((kind, 9, OBJECT_ANIMS[kind]))
    # shadow strength (>> 16): 25 and more = big shadow (95), 9..24 = small (96)
    shadows = [(0, 32)] + [(k, 32) for k in range(69, 73)] + [(k, 32) for k in range(120, 132)]
    shadows += [(k, 16) for k in (3, 4, 5, 15, 16, 17, 7, 14, 29, 30, 31, 32, 36, 40, 41, 47, 48, 50, 51)]
    shadows += [(k, 16) for k in range(97, 110)]
    o = Out()
    o.s16(len(pairs))
    for kind, key, value in pairs:
        o.s16(kind)
        o.s8(key)
        o.s16(value)
    o.s16(len(shadows))
    for kind, value in shadows:
        o.s16(kind)
        o.s8(8)
        o.s32(value << 16)
    return bytes(o.b)


# ---------------------------------------------------------------- maps

MAP_NAMES = [p[1:] for p in PATHS if p.startswith('/map_0') and not p.endswith('_fg.bin')]
assert len(MAP_NAMES) == 24
BOSS_KIND = {1: 121, 5: 122, 7: 123, 9: 124, 11: 125, 13: 126, 15: 127, 17: 128, 19: 129, 21: 130, 23: 131}
AREA_W = 176          # one screen (MicroEmulator's default device is 176 x 220)
AREA_BACK = 160       # getMinX(a) = getMaxX(a - 1) - AREA_BACK
BAND_ROWS = 9
ARENA_W = 352
SOLID, BOSSSHIP, BOSSSHIP_LEFT = 1, 2, 4
DOOR_KINDS = [55, 56, 57, 58, 59, 60, 61, 54]
CRITTER_KINDS = [97, 98, 99, 103, 104, 105, 106, 107, 108, 109]
PROPS = [29, 30, 31, 32, 36, 40, 41, 47, 51]


class Map:
    def __init__(self, pos):
        self.pos = pos
        self.level = pos // 4
        self.top_row = 21 if pos in (5, 16, 18, 19) else 9     # the Teen fans his shots only from z >= 320
        self.rows = self.top_row + BAND_ROWS + 1
        self.top = self.top_row * 16
        self.bottom = (self.top_row + BAND_ROWS) * 16
        self.mid = (self.top + self.bottom) // 2
        self.paths = []
        self.spawns = []
        self.areas = []
        self.locations = 0

    def path(self, points):
        self.paths.append(points)
        return len(self.paths) - 1

    def add(self, kind, x, z, area, subtype=0, y=0, param=-1, path=-1, queue=()):
        self.spawns.append((kind, subtype, x, y, z, param, path, area, list(queue)))

    def spawner(self, kind, x, z, area, queue, path=-1, location=None):
        if location is None:
            location = 10 * area + self.locations % 10
            self.locations += 1
        self.add(kind, x, z, area, param=location, path=path, queue=queue)

    def tiles(self):
        cols = self.width // 16
        t = []
        for r in range(self.rows):
            for c in range(cols):
                if r < self.top_row - 1:
                    look = WINDOW if r % 4 in (1, 2) and c % 4 in (1, 2) and r < self.top_row - 2 else WALL
                    t.append((SOLID, look))
                elif r == self.top_row - 1 or r >= self.top_row + BAND_ROWS:
                    t.append((SOLID, WALL_DARK))
                else:
                    band = r - self.top_row
                    look = FLOOR if band < 3 else FLOOR2
                    if band == 6 and c % 4 in (0, 1):
                        look = MARK
                    a = 0
                    # Kent Brockman's arena: the right and left sides of the band are the BossShip layers
                    if self.pos == 11 and c * 16 >= ARENA_W - 128:
                        a = BOSSSHIP
                    elif self.pos == 11 and c * 16 < 128:
                        a = BOSSSHIP_LEFT
                    t.append((a, look))
        return cols, t

    def encode(self):
        cols, t = self.tiles()
        o = Out()
        o.s16(cols)
        o.s16(self.rows)
        for a, look in t:
            o.u8(a)
            o.u8(tile_colour(self.level, look))
        o.s16(self.top)
        o.s16(self.bottom)
        o.s16(self.hero[0])
        o.s16(self.hero[1])
        o.s8(self.music)
        o.u8(len(self.areas))
        for lo, hi in self.areas:
            o.s16(lo)
            o.s16(hi)
        o.u8(len(self.paths))
        for p in self.paths:
            o.u8(len(p))
            for x, z in p:
                o.s16(x)
                o.s16(z)
        o.s16(len(self.spawns))
        for kind, subtype, x, y, z, param, path, area, queue in self.spawns:
            for v in (kind, subtype, x, y, z, param):
                o.s16(v)
            o.s8(path)
            o.u8(area)
            o.u8(len(queue))
            for k, item in queue:
                o.s16(k)
                o.s16(item)
        return bytes(o.b)


def street(m, count):
    """A minion map: count one-screen areas with spawners, critters, traps, pickups and props."""
    pos = m.pos
    m.width = count * AREA_W
    m.areas = [(0 if a == 0 else a * AREA_W - AREA_BACK, (a + 1) * AREA_W) for a in range(count)]
    top, bottom, mid = m.top, m.bottom, m.mid
    wall = top + 8
    door = lambda k: DOOR_KINDS[(pos + k) % len(DOOR_KINDS)]
    critter = lambda k: CRITTER_KINDS[(pos * 3 + k) % len(CRITTER_KINDS)]
    prop = lambda k: PROPS[(pos * 2 + k) % len(PROPS)]

    for a in range(count):
        x0, x1 = a * AREA_W, (a + 1) * AREA_W
        t = a if a < 4 else 4
        if t == 0:
            m.spawner(door(0), x0 + 120, wall, a, [(69, -1), (69, -1)])
            m.add(3, x0 + 64, mid + 24, a)
            m.add(prop(0), x0 + 90, bottom - 20, a)
        elif t == 1:
            m.spawner(door(1), x0 + 96, wall, a, [(69, 32), (70, -1), (69, 19)])
            p = m.path([(x0 + 140, top + 28), (x0 + 164, top + 12), (x0 + 164, top + 10)])
            m.add(critter(0), x0 + 140, top + 28, a, path=p)
            m.add(111, x0 + 60, mid + 16, a)
            m.add(4, x0 + 40, bottom - 16, a)
        elif t == 2:
            m.spawner(63, x0 + 120, mid + 24, a, [(71, -1), (72, -1)], location=6 if pos == 0 else None)
            m.spawner(62, x0 + 88, mid, a, [(69, -1), (70, 20), (71, -1)])
            m.add(15, x0 + 40, mid - 20, a)
            m.add(16, x0 + 150, bottom - 14, a)
            m.add(prop(1), x0 + 60, top + 20, a)
            m.add(critter(1), x0 + 30, bottom - 24, a)
        elif t == 3:
            m.spawner(65, x0 + 100, mid, a, [(69, -1), (72, -1)])
            m.spawner(64, x0 + 150, mid, a, [(70, -1), (69, -1), (71, 32)])
            hazard = 112 if pos % 8 < 4 else 113
            p = m.path([(x0 + 24, bottom - 24), (x1 - 24, bottom - 24)])
            m.add(hazard, x0 + 24, bottom - 24, a, path=p)
            m.add(5, x0 + 130, top + 24, a)
            if count == 4:
                p = m.path([(x1 - 8, mid - 16), (x1 - 60, mid - 16), (x1 - 100, mid)])
                m.spawner(66 if pos % 2 == 0 else 67, x1 - 8, mid - 16, a, [(70, -1), (69, 19)], path=p)
        else:
            p = m.path([(x1 - 8, mid + 16), (x1 - 60, mid + 16), (x1 - 110, mid)])
            m.spawner(67 if pos % 2 == 0 else 66, x1 - 8, mid + 16, a, [(69, 32), (72, -1)], path=p)
            m.spawner(door(2), x0 + 60, wall, a, [(71, -1), (69, 20), (70, -1), (69, -1)])
            m.add(17, x0 + 110, mid + 30, a)
            m.add(prop(2), x0 + 140, top + 16, a)
            m.add(critter(2), x0 + 20, top + 30, a)


def arena(m, kind):
    """A boss map: one area of two screens, the boss on the right."""
    pos = m.pos
    top, bottom, mid = m.top, m.bottom, m.mid
    m.width = ARENA_W
    m.areas = [(0, ARENA_W)]
    w = ARENA_W
    if pos == 1:      # Wiggum: roaming points (pickSide picks the nearest)
        m.path([(64, top + 24), (176, top + 24), (288, top + 24), (288, bottom - 24), (176, bottom - 24), (64, bottom - 24)])
    elif pos == 5:    # Squeaky-Voiced Teen: lane 0 (left side) and lane 1 (right side), top to bottom
        m.path([(32, top + 16), (32, mid), (32, bottom - 16)])
        m.path([(w - 32, top + 16), (w - 32, mid), (w - 32, bottom - 16)])
    elif pos == 17:   # Wolfcastle: 0 = his two spots (he sweeps from one depth to the other), 1 = unused, 2 = crate drop area
        m.path([(w // 2, top + 16), (w // 2, bottom - 16)])
        m.path([(w // 2, mid), (w // 2, mid)])
        m.path([(64, top + 24), (w - 64, bottom - 24)])
    elif pos == 21:   # Smithers: 0 = corners (bottom right, bottom left, top left, top right), 1 = his exit
        m.path([(w - 32, bottom - 12), (32, bottom - 12), (32, top + 12), (w - 32, top + 12)])
        m.path([(w // 2, top + 10), (w // 2, top + 10)])
    if pos == 5:      # a column of traffic on each side: the Teen crosses at any depth and meets a car
        for side, x in ((0, 80), (1, w - 80)):
            for z in range(top + 16, bottom - 15, 22):
                m.add(14, x, z, 0, subtype=side)
    if pos == 23:     # Mr. Burns' three shield locks (out of reach of the hero's drop-in shockwave)
        for x in (96, w // 2, w - 64):
            m.add(92, x, top + 10, 0)
    m.add(kind, w - 72, mid, 0)


def make_map(pos):
    m = Map(pos)
    m.hero = (32, m.mid)
    if pos in BOSS_KIND:
        arena(m, BOSS_KIND[pos])
        m.music = 9
    elif pos == 3:
        # Mayor Quimby: his limo drives by (kind 120, waits param ms), then minions as backup
        street(m, 3)
        m.add(120, 0, m.mid - 20, 1, param=1500)
        m.music = 9
    else:
        street(m, 4 if pos % 4 == 0 else 5)
        if pos in (16, 18):   # the Rich Texan's cameos (param = delay in s)
            m.add(129, 2 * AREA_W + 136, m.mid, 2, param=2)
        if pos == 18:         # a stampede through area 1 (LevelScene.spawnBurst re-spawns these rows)
            for z in (m.top + 20, m.mid, m.bottom - 20):
                m.add(100, m.areas[1][0] - 40, z, 1)
        m.music = 2 + m.level
    return m


# ---------------------------------------------------------------- strips_levels.bin

def make_levels(maps):
    o = Out()
    o.s16(len(KEYS))
    for name, mask in KEYS:
        o.s16(res_id(name))
        o.s64(mask)
    o.s8(6)
    for level in range(6):
        o.s8(4)
        for stage in range(4):
            m = maps[level * 4 + stage]
            o.s64(2 << level)         # image group mask of the map (LevelScene.imageMask)
            boss = BOSS_KIND.get(m.pos, 120 if m.pos == 3 else -1)
            for v in (m.pos, res_id(MAP_NAMES[m.pos]), m.music, boss, len(m.areas), 0):
                o.s16(v)
        for v in (level, level * 4, 2 + level, 0):   # tag, first map, music, extra
            o.s16(v)
    return bytes(o.b)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('animdata.bin', make_anim())
    write('color.bin', make_palette())
    write('image.bin', make_images())
    for name in PNG_NAMES:
        write(name, png(PNG_SIZE, PNG_SIZE))
    maps = [make_map(pos) for pos in range(24)]
    for m in maps:
        write(MAP_NAMES[m.pos], m.encode())
    write('strips_levels.bin', make_levels(maps))
    write('weapons.bin', make_weapons())
    write('enemy_wave.bin', make_waves())
    write('object_props.bin', make_props())


if __name__ == '__main__':
    main()
