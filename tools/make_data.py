#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources, from the tables below.

Layouts are those of the reading code (DataInputStream, big-endian): ../shared/notes/data.md
and the sprite/tile/actor layouts fixed for Actor, SpriteSheet and TileMap. All art is
placeholder: plain blocks; the bitmap font's glyphs are 3x5 pixel letters.
Run: python3 tools/make_data.py [--check]   (--check re-reads what was written)
"""
import os, re, struct, sys, unicodedata, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
JAVA = os.path.join(ROOT, 'src', 'main', 'java')
written = {}   # file name -> bytes, kept for --check
texts = set()  # every character written in a string, for the font


def java():
    """The game's sources, comments removed and \\uXXXX escapes decoded."""
    for src in sorted(os.listdir(JAVA)):
        code = re.sub(r'//[^\n]*|/\*.*?\*/', '', open(os.path.join(JAVA, src), encoding='utf-8').read(), flags=re.S)
        yield src, re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), code)


def put(name, data):
    written[name] = data
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- binary helpers ----
def pk(fmt, *v): return struct.pack('>' + fmt, *v)
def s8(v): return pk('b', v)
def s16(v): return pk('h', v)
def s32(v): return pk('i', v)
def utf(s):                      # DataInputStream.readUTF (BMP text, no NUL: plain UTF-8)
    texts.update(s)
    b = s.encode('utf-8')
    return pk('H', len(b)) + b
def shorts(v): return s16(len(v)) + b''.join(s16(x) for x in v)     # short n, n x short


# ---- pixels and PNG ----
class Img:
    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)
        if rgb is not None:
            self.rect(0, 0, w, h, rgb)

    def rect(self, x, y, w, h, rgb, a=255):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[(j * self.w + i) * 4:(j * self.w + i) * 4 + 4] = bytes(
                    ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a))

    def box(self, x, y, w, h, fill, edge):        # filled block with a 1-px outline
        self.rect(x, y, w, h, edge)
        self.rect(x + 1, y + 1, w - 2, h - 2, fill)

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[j * self.w * 4:(j + 1) * self.w * 4]) for j in range(self.h))
        chunk = lambda t, d: pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# 3x5 glyphs, one octal digit per row (4 = left column). Letters without a glyph are drawn
# through their base letter (NFD), anything else as a block.
FONT = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:!?-+/%()\'"*<>=_|', (
    '75557 26227 71747 71317 55711 74717 74757 71222 75757 75717 25755 65656 34443 65556 74647 '
    '74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 '
    '55557 55552 55775 55255 55222 71247 00002 00024 02020 22202 61202 00700 02720 11244 51245 '
    '24442 21112 22000 55000 05250 12421 42124 07070 00007 22222').split()))
WIDE = {'。': '.', '，': ',', '：': ':', '！': '!', '？': '?', '“': '"', '”': '"', '（': '(', '）': ')',
        'Đ': 'D', 'đ': 'D'}


def glyph(c):
    c = WIDE.get(c, c)
    c = unicodedata.normalize('NFD', c)[0].upper() if c.strip() else ' '
    if c == ' ':
        return [0] * 5
    return [int(d) for d in FONT.get(c, '77777')]


def image(name, w, h, rgb=None):
    img = Img(w, h, rgb)
    images[name] = img
    return img


images = {}


# ---- sprite sheets (formats.md): UTF image, frames {x,y,w,h,ox,oy}, actions {frame, ticks}* ----
def sheet(name, img_name, frames, actions):
    data = utf('/' + img_name) + s16(len(frames))
    for f in frames:
        data += b''.join(s16(v) for v in f)
    data += s16(len(actions))
    for steps in actions:
        data += s16(len(steps)) + b''.join(s16(f) + s16(t) for f, t in steps)
    put(name, data)


def strip(img_name, w, h, count, paint, ox=None, oy=None):
    """A horizontal strip of count frames w x h; paint(img, x, frame) draws frame k at x."""
    img = image(img_name + '.png', w * count, h)
    for k in range(count):
        paint(img, k * w, k)
    return [(k * w, 0, w, h, w // 2 if ox is None else ox, h - 1 if oy is None else oy)
            for k in range(count)]


# Map walkers (Actor): action = direction (0, 8 flying) + 4 if walking + facing (0 down, 1 up,
# 2 left, 3 right). Frame 4*s + f faces f at step s; the light mark shows the facing side.
MARKS = ((6, 18, 4, 4), (6, 1, 4, 4), (1, 9, 4, 4), (11, 9, 4, 4))
WALK_ACTIONS = 16


def walker(sheet_name, rgb, w=16, h=24):
    def paint(img, x, k):
        d, step = k % 4, k // 4
        img.box(x + 1, 1, w - 2, h - 2, rgb, 0x202020)
        img.rect(x + (2 if step else w - 6), h - 4, 4, 3, 0x202020)     # the stepping foot
        mx, my, mw, mh = MARKS[d]
        img.rect(x + mx * w // 16, my * h // 24, mw, mh, 0xffffff)
    frames = strip(sheet_name, w, h, 8, paint)
    acts = [[(a % 4, 2), (a % 4 + 4, 2)] if (a // 4) % 2 else [(a % 4, 1)] for a in range(WALK_ACTIONS)]
    sheet(sheet_name, sheet_name + '.png', frames, acts)


def still(sheet_name, rgb, w=16, h=16, second=None):
    """Objects: action 0 = frame 0; action 1 = frame 1 (second colour, e.g. an opened chest)."""
    def paint(img, x, k):
        img.box(x, 0, w, h, second if k and second else rgb, 0x202020)
        img.rect(x + w // 4, h // 3, w // 2, 2, 0x000000 if k else 0xffe080)
    frames = strip(sheet_name, w, h, 2, paint)
    sheet(sheet_name, sheet_name + '.png', frames, [[(0, 1)], [(1, 1)]] + [[(0, 1)]] * (WALK_ACTIONS - 2))


# Battle bodies (Faction: "/" + imageName): frames idle, hurt, strike, down. Actions 0-17:
# 0 idle, 1 hurt, 2 dodge, 3 attack (8 steps: hit frames of GameCore.attackHitFrames), 6 weak,
# 7 down, others a short wind-up. Non-looping actions end after their steps.
def body(sheet_name, rgb, w=24, h=32):
    def paint(img, x, k):
        if k == 3:
            img.box(x, h - 10, w, 10, 0x606060, 0x202020)
            return
        img.box(x + (4 if k == 2 else 2), 2, w - 4, h - 2, (0xe04040 if k == 1 else rgb), 0x202020)
        img.rect(x + (2 if k == 2 else w // 2), 8, 4, 4, 0xffffff)
    frames = strip(sheet_name, w, h, 4, paint)
    acts = [{0: [(0, 1)], 1: [(1, 2)] * 3, 3: [(2, 1)] * 8, 6: [(1, 1), (0, 3)], 7: [(3, 1)]}.get(
        a, [(0, 1), (2, 1)] * 2) for a in range(18)]
    sheet(sheet_name, sheet_name + '.png', frames, acts)


def effect(sheet_name, rgb, size, steps, actions=1, loop_marks=None):
    """Growing squares; loop_marks maps an action to a fixed mark colour (status marks)."""
    marks = list((loop_marks or {}).values())
    def paint(img, x, k):
        if k < steps:
            s = size * (k + 1) // steps
            img.box(x + (size - s) // 2, (size - s) // 2, s, s, rgb, 0xffffff)
        else:
            img.box(x + size // 4, size // 4, size // 2, size // 2, marks[k - steps], 0x000000)
    frames = strip(sheet_name, size, size, steps + len(marks), paint, oy=size // 2)
    acts = [[(steps + list(loop_marks).index(a), 2)] if a in (loop_marks or {}) else [(k, 1) for k in range(steps)]
            for a in range(actions)]
    sheet(sheet_name, sheet_name + '.png', frames, acts)


def art():
    # map sheets: /sp<N> as listed in each level's long table
    walker('sp0', 0x3060e0)                # hero (mate 0)
    walker('sp1', 0x20c0c0)                # follower (mate 1)
    walker('sp2', 0xe0c020)                # village elder
    still('sp3', 0x8a5a20, second=0x4a3010)  # chest, action 1 = opened
    still('sp4', 0x202020, 24, 16)         # door / portal
    still('sp5', 0xf0f0f0, 12, 20)         # save crystal
    walker('sp6', 0xc03030)                # monster on the map
    walker('sp7', 0xa040c0)                # shopkeeper / smith
    walker('sp8', 0xe08020)                # challenge master
    still('sp9', 0x909090, 16, 24)         # stone tablet (the ending)
    # battle bodies, named by BattleUnit.imageName
    for name, rgb in (('b_hero0', 0x3060e0), ('b_hero1', 0x20c0c0), ('b_mon0', 0x40c040),
                      ('b_mon1', 0x806040), ('b_mon2', 0xc0c0ff)):
        body(name, rgb, 24, 32 if 'hero' in name else 24)
    # standalone sprites: hit sparks and marks (f_effect: 4 frozen, 2 poison, 3 confusion)
    effect('f_effect', 0xffe040, 20, 4, 12, {2: 0x40c040, 3: 0xc040c0, 4: 0x60e0ff})
    effect('a_xz', 0xffffa0, 32, 4)
    effect('a_bloodKill', 0xc00000, 48, 5)
    effect('a_feng', 0xe0e0e0, 24, 4)
    effect('ui_point', 0xffff00, 8, 2)
    # combo prompt: actions 0..2 = keys up, left, right (BattleController.keyMasks)
    frames = strip('a_button', 20, 20, 3, lambda img, x, k: img.box(x, 0, 20, 20, 0x404040, 0xffffff), oy=10)
    sheet('a_button', 'a_button.png', frames, [[(k, 3)] for k in range(3)])
    for key in '13':       # GameMenu's key badges: action 0 blinks
        frames = strip('a_key' + key, 14, 14, 2, lambda img, x, k: img.box(x, 0, 14, 14, (0x806020, 0x404040)[k],
                       0xffffff), oy=13)
        sheet('a_key' + key, 'a_key%s.png' % key, frames, [[(0, 4), (1, 4)]])

    # tileset: 1 grass, 2 wall, 3 path, 4 water, 5 dark floor (title)
    ts = image('tiles.png', 80, 16)
    for t, (fill, dot) in enumerate(((0x3c8a3c, 0x2c6a2c), (0x707070, 0x404040), (0xc8a060, 0xa88040),
                                     (0x3060c0, 0x80a0ff), (0x101830, 0x202848))):
        ts.rect(t * 16, 0, 16, 16, fill)
        for j in (2, 10):
            ts.rect(t * 16 + j, j, 3, 2, dot)
        if t == 1:
            ts.rect(t * 16, 7, 16, 1, dot)

    # digit strips: cell k = "0123456789/+-:"[k] (MathUtil.toDigitIndices)
    def digits(name, cw, ch, scale, first=0, rgb=0xffffff, chars='0123456789/+-:'):
        img = image(name, cw * (len(chars) + first), ch)
        for k, c in enumerate(chars):
            img.rect((k + first) * cw + scale, scale, cw - 2 * scale, ch - 2 * scale, rgb)    # a plain block per cell
    digits('ui_bignumber.png', 6, 7, 1)
    digits('ui_smallnumber.png', 4, 5, 1)
    digits('ui_15.png', 6, 7, 1, rgb=0xffe080)
    # battle numbers (BattleUnit.toGlyphIndices): cell 0 unused, 13-16 the miss word, 17 blank
    digits('ui_batsmallnum.png', 14, 17, 3, first=1, rgb=0xffe040, chars='0123456789/+-MISS ')
    digits('ui_batbignum.png', 19, 26, 4, first=1, rgb=0xff6040, chars='0123456789/+-MISS ')
    digits('lianji_shuzi.png', 12, 16, 2, chars='1234567890', rgb=0xff8000)

    # every other image: name width height colour (- = transparent); sizes cover what the code cuts
    for spec in """x6_logo 120 60 c03030, x6_2009 60 12 808080, bigMenuBigWord 120 24 d0a030,
            bigMenuSmallWord 54 12 8b5a2b, ui_confirm 24 12 40a040, ui_cancel 24 12 a04040, ui_dialog 16 16 3a2a1a,
            ui_topcorner 8 8 8b5a2b, ui_bottomcorner 8 8 8b5a2b, ui_jiao1 10 10 8b5a2b, ui_jiao11 10 10 8b5a2b,
            ui_jiao2 10 10 8b5a2b, b_bat2 240 320 508040, b_bat3 240 320 607040, lianji_zhan 40 16 ff8000,
            speedImg 32 32 -, sunShine1 64 64 -, sunShine2 64 64 -, sunShine3 64 64 -, night_window 8 8 ffff80,
            ui_attdefbuficon 24 12 d0a030, ui_21 82 57 8b5a2b, a_rolehead01 40 50 6080c0, a_rolehead02 40 50 60c0c0,
            a_rolehead03 40 50 6080c0, a_rolehead04 40 50 c060c0, a_rolehead05 40 50 20c0c0, ui_81 40 50 c03030,
            ui_82 24 24 6080c0, ui_83 24 24 20c0c0, ui_84 24 24 60c0c0, ui_85 24 24 c060c0, ui_horMoveSign 7 7 d0a030,
            ui_verMoveSign 7 7 d0a030, ui_smallUIJiao1 8 8 8b5a2b, ui_smallUIJiao2 8 8 8b5a2b, ui_bg1 16 16 3a2a1a,
            ui_zhitiao 156 60 e8d8b0, ui_scrollBar 8 8 8b5a2b, ui_moneysign 8 8 d0a030, ui_paizi 8 8 8b5a2b,
            ui_paiziShadow 8 8 3a2a1a, ui_blueball 8 8 6080c0, ui_atticon 16 96 d0a030, ui_atticon_sel 16 96 ffe080,
            ui_itemicon 176 11 d0a030, ui_bigHead 168 43 6080c0, ui_attnamestr 30 67 8b5a2b,
            ui_attnamestr_2 30 67 8b5a2b, ui_taozhuang 100 20 d0a030, ui_taozhuangback 100 20 3a2a1a,
            ui_jiahao 7 7 d0a030""".split(','):
        n, w, h, c = spec.split()
        image(n + '.png', int(w), int(h), None if c == '-' else int(c, 16))
    images['speedImg.png'].rect(0, 0, 32, 2, 0xffffff, 160)
    for k in (1, 2, 3):
        images['sunShine%d.png' % k].rect(0, 0, 64, 64, 0xffffc0, 40 * k)
    # any other "/….png" literal in the code gets a 16x16 block
    for src, code in java():
        for p in re.findall(r'"/([^"/]+\.png)"', code):
            if p not in images:
                image(p, 16, 16, 0xff00ff)
    for n, img in images.items():
        put(n, img.png())



# ---- statTable start values (/e): 120 shorts, all reset by a new game ----
# Slots used by the level scripts: 100/101 player x/y, 102 party joined, 103/104 choice and
# confirm answers, 105 chest opened, 106 chest result, 107 battle result, 108 monster beaten,
# 109 challenge result, 110 quest taken. 0 is story progress (autosave), 57 and 83 are the code's.
STATS = {83: 1}    # 83 = 1: skills may be upgraded (Hero.checkRequirements)


# DataTables.buildEntry reads these per (bank, kind): at least so many bytes, shorts, ints,
# booleans, strings, short rows, tail bytes (fewer throw ArrayIndexOutOfBounds)
MIN = {(0, 0): (3, 6, 0, 0, 1, 1, 6), (0, 1): (2, 8, 0, 0, 0, 2, 4), (0, 2): (3, 12, 0, 0, 1, 2, 5),
       (1, 0): (5, 5, 0, 2, 0, 0, 1), (1, 1): (2, 3, 0, 0, 0, 0, 2), (1, 2): (2, 2, 0, 5, 0, 0, 1),
       (2, 0): (7, 7, 1, 5, 2, 0, 9), (2, 1): (9, 8, 1, 7, 2, 0, 7), (2, 2): (5, 10, 1, 0, 2, 2, 2)}


def tables():
    put('e', s16(120) + b''.join(s16(STATS.get(i, 0)) for i in range(120)))

    # DataTables rows: lead kind, name, desc, id; then byte, short, int, boolean, string,
    # byte-row, short-row and tail-byte blocks, each with a byte count (data.md section 4).
    def row(bank, kind, name, desc, rid, B=(), S=(), I=(), Z=(), STR=(), SR=(), T=(), icon=(0,)):
        counts = [len(B), len(S), len(I), len(Z), len(STR), len(SR), len(T)]
        assert all(n >= m for n, m in zip(counts, MIN.get((bank, kind), ()))), (name, counts)
        if bank == 0 and kind in (1, 2):            # Hero.applyStatBonus: element, status resist
            assert len(SR[0]) >= 7 and len(SR[1]) >= 3
        d = s8(kind) + utf(name) + utf(desc) + s16(rid)
        d += s8(len(B)) + b''.join(s8(v) for v in B) + s8(len(S)) + b''.join(s16(v) for v in S)
        d += s8(len(I)) + b''.join(s32(v) for v in I) + s8(len(Z)) + bytes(1 if z else 0 for z in Z)
        d += s8(len(STR)) + b''.join(utf(v) for v in STR) + s8(0)
        d += s8(len(SR)) + b''.join(s8(len(r)) + b''.join(s16(v) for v in r) for r in SR)
        d += s8(len(T)) + b''.join(s8(v) for v in T)
        if bank == 2:   # iconData (f_effect action of the skill), one skipped byte, 4 option names
            d += s8(len(icon)) + bytes(icon) + b'\0' + utf('') * 4
        return d

    def bank(file, bank_id, rows):
        # ids are row indexes: rows[i] is row i (a dict of row() arguments)
        put(file, s16(len(rows)) + b''.join(row(bank_id, rid=i, **r) for i, r in enumerate(rows)))

    R7 = [0, 5, 5, 5, 5, 5, 5]       # element resist + per element 0..6 (heroes hold 7)
    arm = []
    for k in range(64):
        t = k % 6
        if k < 18:      # weapons, three lines of six tiers (GameCore.itemRecipes forges k into k+1)
            # B: anim, level, icon   S: buy, sell, minAtk+, maxAtk+, status%+, crit+
            # STR: text   SR: learnable skills   T: status column (0 none), rank, element, hero only, flagB
            arm.append(dict(kind=0, name=['Kiếm', 'Thương', 'Gậy'][k // 6] + (' +%d' % t if t else ''),
                            desc='Vũ khí', B=[0, 1 + 2 * t, 0], S=[100 + 100 * t, 50 + 50 * t, 3 + 3 * t, 5 + 4 * t,
                            20 if k // 6 == 1 else 0, 100], STR=[''], SR=[[]], T=[2 if k // 6 == 1 else 0, 0, 0, 0, 0, 0]))
        elif k < 36:    # armour   B: level, icon   S: buy, sell, hit+, -, dodge+, crit+, maxHp+, maxHp2+
            # SR: element resist+ (7), status resist+ (3)   T: rank, kind, hero only, flagA
            arm.append(dict(kind=1, name=['Áo vải', 'Giáp da', 'Giáp sắt'][k % 3] + (' +%d' % t if t else ''),
                            desc='Áo giáp', B=[1 + 2 * t, 1], S=[80 + 80 * t, 40 + 40 * t, 0, 0, 100, 0, 20 + 10 * t, 5 * t],
                            SR=[R7, [10, 10, 10]], T=[0, 0, 0, 0]))
        elif k < 56:    # accessory B: level, flagC, icon   S: buy, sell, minAtk+, maxAtk+, hit+, dodge+,
            # crit+, maxHp+, maxHp2+, sorcery, hit%+, -   STR: anim   SR: as armour
            # T: frames, kind, hero only, slot (flagB 0..2 = storage slot 2..4), rank
            arm.append(dict(kind=2, name=['Nhẫn', 'Bùa', 'Giày'][k % 3] + (' +%d' % t if t else ''), desc='Phụ kiện',
                            B=[1 + 2 * t, 0, 2], S=[120 + 60 * t, 60 + 30 * t, 1, 1 + t, 0, 100, 100, 10 + 5 * t, 10, 0, 5, 0],
                            STR=[''], SR=[R7, [5, 5, 5]], T=[0, 0, 0, k % 3, 0]))
        else:           # forge materials (kind 3: name only); 63 is the fire stone of every recipe
            arm.append(dict(kind=3, name='Đá lửa' if k == 63 else 'Quặng %d' % (k - 55), desc='Nguyên liệu rèn'))
    bank('ArmData.dat', 0, arm)

    items = [
        # restore   B: targets, hp2%, hp%, rage%, icon   S: buy, sell, hp2+, hp+, rage+
        #           Z: usable in battle, may target the downed   T: target mode (0 one ally .. 5 all foes)
        dict(kind=0, name='Thuốc hồi khí', desc='Hồi 30 khí', B=[1, 0, 0, 0, 7], S=[30, 15, 30, 0, 0],
             Z=[1, 0], T=[0]),
        # state     B: targets, icon   S: buy, sell   Z: cures frozen, burn, confusion; flee; in battle
        dict(kind=2, name='Thuốc giải', desc='Giải mọi độc', B=[1, 8], S=[30, 15], Z=[1, 1, 1, 0, 1], T=[0]),
        dict(kind=2, name='Bột khói', desc='Trốn khỏi trận', B=[1, 9], S=[40, 20], Z=[0, 0, 0, 1, 1], T=[0]),
        # material  B: stack, icon   S: buy, sell, amount   T: target mode, hero only
        dict(kind=1, name='Lông thú', desc='Đồ bán', B=[0, 10], S=[50, 25, 1], T=[0, 0]),
        dict(kind=0, name='Thuốc hồi máu', desc='Hồi 60 máu', B=[1, 0, 0, 0, 6], S=[20, 10, 0, 60, 0],
             Z=[1, 0], T=[0]),
    ]
    # the five rows repeat to 64; the shop stock GameCore.skillGroups[3] = {14, 15, 16, 7, 8, 1}
    # then lists healing, hp2, cure, escape, goods
    bank('ItemData.dat', 1, [dict(r, name='%s %d' % (r['name'], i) if i >= 5 else r['name'])
                             for i, r in ((i, items[i % 5]) for i in range(64))])

    # attack    B: hp%, hp2%, rage% gained by the caster, targets, status turns, hit%+, icon
    #           S: hp+, hp2+, rage+ (caster; negative = cost), damage %+, damage +, lead-in frames,
    #              skill it upgrades (-1)   I: sort   Z: darken, solo caster, solo targets,
    #              close-up, speed lines   STR: upgrade level, upgrade text
    #           T: target mode, element, status column, damage roll (0 attack, 1 maxHp), -,
    #              effects timing (0/1/2), shake, flash, menu mode   icon: f_effect action
    def attack(name, desc, B, S, T, up=('', ''), Z=(0,) * 5, icon=5):
        return dict(kind=0, name=name, desc=desc, B=B, S=S, I=[0], Z=Z, STR=up, T=T, icon=[icon])

    # support   B: heal%, hp2 dmg%, hp%, hp2%, rage% (caster), targets, buff%, buff turns, icon
    #           S: heal+, hp2 dmg+, hp+, hp2+, rage+ (caster), buff+, lead-in, upgrades
    #           Z: may target the downed, capture, darken .. speed lines
    #           T: target mode, buff (1 attack, 2 hit), -, timing, shake, flash, menu mode
    def support(name, desc, B, S, T, Z=(0,) * 7, icon=6):
        return dict(kind=1, name=name, desc=desc, B=B, S=S, I=[0], Z=Z, STR=['', ''], T=T, icon=[icon])

    # passive   B: maxHp%, maxHp2%, attack%, hit%, icon   S: minAtk+, maxAtk+, hit+, dodge+, crit+,
    #           hit chance+, maxHp+, maxHp2+, -, upgrades   SR: -, -   T: -, -
    passive = dict(kind=2, name='Nội công', desc='Tăng thể lực', B=[10, 10, 5, 0, 2],
                   S=[1, 1, 0, 0, 0, 0, 0, 0, 0, -1], I=[0], SR=[[], []], STR=['', ''], T=[0, 0], icon=[7])
    skills = [
        attack('Chém', 'Đòn mạnh', [0, 0, 0, 1, 2, 0, 0], [0, 0, -10, 50, 5, 0, -1], [3, 0, 0, 0, 0, 0, 0, 0, 0],
               up=('2', 'Chém mạnh')),
        support('Hồi phục', 'Chữa thương', [30, 0, 0, 0, 0, 1, 0, 0, 1], [10, 0, 0, -5, -10, 0, 0, -1],
                [0, 0, 0, 0, 0, 0, 0]),
        passive,
        support('Thu phục', 'Bắt quái yếu', [0, 0, 0, 0, 0, 1, 0, 0, 3], [0, 0, 0, 0, -10, 0, 0, -1],
                [3, 0, 0, 0, 0, 0, 0], Z=[0, 1, 0, 0, 0, 0, 0], icon=8),
        attack('Hỏa cầu', 'Đốt mọi kẻ địch', [0, -10, 0, 3, 2, 0, 4], [0, 0, -30, 20, 0, 0, -1],
               [5, 1, 2, 0, 0, 0, 0, 1, 0], Z=[1, 0, 0, 0, 0], icon=9),
        support('Cường lực', 'Tăng công 3 lượt', [0, 0, 0, 0, 0, 1, 30, 3, 5], [0, 0, 0, -5, -10, 2, 0, -1],
                [0, 1, 0, 0, 0, 0, 0], icon=10),
        attack('Chém mạnh', 'Chém đã luyện', [0, 0, 0, 1, 2, 0, 0], [0, 0, -10, 90, 10, 0, 0],
               [3, 0, 0, 0, 0, 0, 0, 0, 0], icon=11),     # upgrades skill 0 (key 1, level 2)
    ]
    # the rest up to 128 (levels learn GameCore.levelSkills ids up to 107): plain copies
    plain = [attack('Chiêu', 'Đòn đánh', [0, 0, 0, 1, 2, 0, 0], [0, 0, -10, 30, 3, 0, -1],
                    [3, 0, 0, 0, 0, 0, 0, 0, 0]),
             support('Trị thương', 'Chữa thương', [20, 0, 0, 0, 0, 1, 0, 0, 1], [5, 0, 0, -5, -10, 0, 0, -1],
                     [0, 0, 0, 0, 0, 0, 0]), passive]
    skills += [dict(plain[i % 3], name='%s %d' % (plain[i % 3]['name'], i)) for i in range(len(skills), 128)]
    bank('SkillData.dat', 2, skills)

    # BattleUnit record (mates and monsters, data.md section 7): name, description, typeId,
    # (min, max) attack, hit, dodge and crit (x100), maxHp, hit chance %, damage resist %, speed,
    # status table, level, exp (held; a monster's reward), battle sheet, width, height, skills
    def unit(name, desc, type_id, atk, hit, dodge, crit, hp, armor, resist, speed, table, level, exp,
             image, w, h, skills):
        d = utf(name) + utf(desc) + s16(type_id) + s16(0)
        d += b''.join(s32(v) for v in (atk[0], atk[1], hit, dodge, crit, hp)) + s16(0)
        d += s16(armor) + s16(resist) + s16(speed) + s16(3) + s16(3)
        d += b''.join(s16(v) for r in table for v in r)        # per status: resist, inflict %, turns
        d += s16(level) + pk('H', exp) + utf('') + s16(0) + utf(image)
        return d + s16(0) + s16(0) + s16(w) + s16(h) + shorts(skills)

    NONE = [[10, 0, 2]] * 3
    # Hero tail: maxHp2, rage max, gender (0-based), sp, maxHp2 per level, -, per level: minAtk,
    # maxAtk, hit, dodge, crit, maxHp; ignored list; element resist 1..6; description
    def hero(tail, *a):
        return unit(*a) + b''.join(s16(v) for v in tail) + shorts([]) + shorts([0] * 6) + utf('')
    mates = [
        hero([40, 100, 0, 0, 4, 0, 2, 3, 1, 20, 20, 15], 'An', 'Kiếm khách trẻ', 0, (12, 18), 10, 500, 500,
             120, 90, 5, 10, NONE, 1, 0, 'b_hero0', 24, 34, [0, 1, 2]),
        hero([60, 100, 1, 0, 6, 0, 1, 2, 1, 30, 20, 12], 'Lan', 'Thầy thuốc', 2, (9, 14), 10, 800, 300,
             100, 90, 5, 10, NONE, 1, 0, 'b_hero1', 24, 34, [0, 1, 3]),
    ]
    put('MateData.dat', s16(len(mates)) + b''.join(mates))
    # Faction head (activeCount, memberCount, member ids), speed, four skipped start lists
    put('OwnTeam.dat', s16(1) + shorts([0]) + s16(1) + shorts([]) * 4)

    # monsters: BattleUnit record + WeaponUnit tail: money, skill chance %, bank-1 drops and
    # their %, bank-0 drops and their %, skill weights (% per extraData entry), element,
    # its resist, capture reward (bank-0 id, -1 = no capture)
    def monster(tail, *a):
        money, rate, drops, drop_pct, equips, equip_pct, weights, element, resist, capture = tail
        return (unit(*a) + s16(money) + s16(rate) + shorts(drops) + shorts(drop_pct) + shorts(equips)
                + shorts(equip_pct) + shorts(weights) + s16(element) + s16(resist) + s16(capture))
    mons = [
        monster((20, 20, [4], [50], [], [], [100], 0, 0, -1), 'Slime', 'Quái nhầy', 0, (6, 9), 0, 300, 300,
                30, 85, 0, 8, [[0, 0, 0]] * 3, 1, 6, 'b_mon0', 24, 26, [0]),
        monster((30, 25, [1], [30], [56], [20], [70, 30], 1, 10, -1), 'Sói', 'Sói hoang cắn gây bỏng', 0,
                (8, 12), 0, 500, 500, 45, 85, 0, 10, [[0, 0, 0], [0, 25, 2], [0, 0, 0]], 2, 10, 'b_mon1', 24, 26,
                [0, 4]),
        monster((25, 20, [0], [40], [], [], [100], 2, 20, 2), 'Ma', 'Hồn ma, có thể thu phục', 0, (7, 10), 0,
                800, 300, 36, 85, 5, 9, [[0, 0, 0]] * 3, 1, 8, 'b_mon2', 24, 26, [0]),
    ]
    put('MonsterData.dat', s16(len(mons)) + b''.join(mons))
    put('MonsterIndex.dat', s32(len(mons)) + b''.join(pk('H', sum(map(len, mons[:i]))) for i in range(len(mons))))

    # enemy groups at the byte offsets of GameCore.enemyGroupOffsets: 2, 16, 22, 30 (room for 5, 1, 2, 3)
    groups = {2: [0, 1, 2], 16: [2], 22: [0, 0], 30: [1, 1, 0]}
    data = bytearray(2)
    for off, ids in sorted(groups.items()):
        data += bytes(off - len(data)) + s16(0) + shorts(ids)
    put('EnemyTeam.dat', bytes(data))




# ---- levels: "/s0" holds level 0 (the title) at offset 0 and levels 1, 2 in its table ----
# Script code (Scene.runCodeBlock): a trigger is condition, op count, ops; an op is
# size (bytes of opcode + args), opcode, args. An argument is (source, value): 0 literal,
# 1 slot (18 = action key 5 pressed), 2 statTable.
def L(v): return (0, v)
def ST(i): return (2, i)
ALWAYS = [1, 0]                                    # AND of nothing
def cmp(a, op, b): return [0, a[0], a[1], op, b[0], b[1]]     # op: 0 == 1 != 2 < 3 > 4 <= 5 >=
KEY = cmp((1, 18), 0, L(1))                         # action key (mask 256) newly pressed
def eq(slot, v): return cmp(ST(slot), 0, L(v))
def AND(*c): return [1, len(c)] + sum(c, [])


def op(code, *args):
    flat = []
    for a in args:
        flat += list(a) if isinstance(a, tuple) else [a]
    return [2 * (1 + len(flat)), code] + flat


def IF(cond, then, other=()):                      # op 0x04: hdr, cond, hdr, n, ops, hdr, n, ops
    return op(4, *([0] + cond + [0, len(then)] + sum(then, []) + [0, len(other)] + sum(list(other), [])))


class Level:
    def __init__(self, name, map_id, art, sheets):
        self.name, self.map_id, self.sheets = name, map_id, sheets
        self.strings, self.actors, self.triggers, self.at = [], [], [], {}
        self.art = [r for r in art.strip('\n').split('\n')] if art else []
        for y, r in enumerate(self.art):
            for x, c in enumerate(r):
                if c.isalpha():
                    self.at[c] = (x * 16 + 8, y * 16 + 15)      # feet of the tile's actor

    def s(self, text):                              # string index argument
        if text not in self.strings:
            self.strings.append(text)
        return L(self.strings.index(text))

    def actor(self, letter, sheet, attrs=0x33, party=-1, action=0):
        # attrs: 1 visible, 2 active, 0x10 collidable, 0x20 loop
        x, y = self.at[letter]
        self.actors.append(s16(self.sheets.index(sheet)) + s16(x) + s16(y) + s16(action) + s8(0)
                           + s32(0) + s8(attrs) + s8(party) + s8(1) + s16(0))
        return len(self.actors) - 1

    def trigger(self, events, cond, *ops):
        self.triggers.append((events, cond + [len(ops)] + sum(ops, [])))

    def near(self, letter, r=24):                   # player (slots 100, 101) within r px
        x, y = self.at[letter]
        return [cmp(ST(100), 5, L(x - r)), cmp(ST(100), 4, L(x + r)), cmp(ST(101), 5, L(y - r)),
                cmp(ST(101), 4, L(y + r))]

    # ops (Scene.executeOp argument order)
    def say(self, who, title, text): return op(0x1A, L(who), self.s(title), self.s(text))
    def msg(self, text): return op(0x1B, L(20), self.s(text))
    def choice(self, slot, title, text): return op(0x25, 2, slot, L(0), self.s(title), self.s(text))
    def confirm(self, slot, text): return op(0x26, 2, slot, self.s(text))
    def mission(self, text): return op(0x3B, self.s(text))
    def log(self, text, remove=0): return op(93, self.s(text), L(remove))
    def end(self, text): return op(0x55, self.s(text))

    def record(self):
        d = utf(self.name) + s16(self.map_id) + s8(len(self.sheets)) + b''.join(pk('q', v) for v in self.sheets)
        d += s8(1) + s8(0)                          # byteData: sprite layer 0 over tile layer 0
        d += s16(len(self.strings)) + b''.join(utf(t) for t in self.strings)
        d += s16(len(self.actors)) + b''.join(self.actors) + s16(0)    # no cutscene scripts
        d += s16(len(self.triggers))
        for events, code in self.triggers:
            d += s8(len(events)) + b''.join(s8(e) for e in events) + s16(2 * len(code))
            d += b''.join(s16(v) for v in code)
        return d

    def tilemap(self):
        tiles = {'#': (2, 1), '~': (4, 1), ',': (3, 0), ' ': (5, 0)}     # tile, attribute; else grass
        cells = [tiles.get(c, (1, 0)) for r in self.art for c in r]
        assert all(len(r) == len(self.art[0]) for r in self.art)
        put('map%d' % self.map_id, s16(len(self.art[0])) + s16(len(self.art)) + s16(16) + s16(16)
            + utf('/tiles.png') + s8(1) + s8(3) + bytes(t for t, a in cells) + bytes(a for t, a in cells))


SET = lambda slot, v: op(1, 2, slot, L(v))
POS = op(0x0B, 2, 100, 2, 101, L(0))               # slots 100, 101 = position of actor 0 (hero)
MENU, SAVE, HEAL, AUTOSAVE = op(0x2C), op(0x31), op(0x3C), op(0x6D)


def levels():
    title = Level('', 0, '\n'.join([' ' * 15] * 20), [-1, -1])   # covers a 240x320 screen
    title.trigger([1, 8], ALWAYS, MENU)             # the title menu (GameMenu.openMenu)

    v = Level('Làng', 1, """
########################
#V.....#...C...........#
#......#...............#
#......#...............#
#..N...#.......S....X..#
#......#...............#
#......................#
####...................#
#......,,,,,,,,,,,,,.B.#
#......,~~~~~~.....,...#
#..FH..,~~~~~~.....,...#
#......,,,,,,,.....,...#
#..................,...#
#..............M...,...#
#..................,e..#
#..................,...#
#...................D..#
#......................#
#......................#
########################""", [0, 1, 2, 3, 4, 5, 6, 7, 8])
    f = Level('Đồi đá', 2, """
################
#..............#
#..........T...#
#..............#
#...~~~~.......#
#D.H.~~~.......#
#..F...........#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
#..............#
################""", [0, 1, 4, 9])
    enter_f = f.at['H']                              # stage 2 entry; 'e' = return point on stage 1

    hero, mate = v.actor('H', 0, party=0), v.actor('F', 1, attrs=0x22, party=1)   # mate hidden until it joins
    elder, chest, shop = v.actor('N', 2), v.actor('C', 3), v.actor('S', 7)
    master, crystal, beast, door = v.actor('X', 8), v.actor('V', 5), v.actor('M', 6), v.actor('D', 4, attrs=0x23)
    flyer = v.actor('B', 8)
    hx, hy = v.at['H']
    v.trigger([0, 3, 8], ALWAYS, POS)
    # new game starts at (0, 0) (GameCore.newGame): put the hero on its start tile
    v.trigger([0], AND(eq(100, 0), eq(101, 0)), op(0x0A, L(hero), L(hx), L(hy)))
    v.trigger([0], eq(105, 1), op(8, L(chest), L(1)))
    v.trigger([0], eq(108, 1), op(0x15, L(beast)))
    v.trigger([1], eq(102, 0), SET(102, 1), op(0x3D, L(1)),
              v.say(mate, 'Lan', 'Em đi cùng anh! Trưởng làng đang tìm anh đấy.'),
              v.msg('Phím 5: nói chuyện, mở rương. Phím mềm: trình đơn.'))
    v.trigger([8], AND(KEY, *v.near('N')),
              v.say(elder, 'Trưởng làng', 'Chào cháu! Có một con quái vật đang phá làng ta ở phía nam.'),
              v.choice(103, 'Trưởng làng', 'Con sẽ diệt nó|Để sau'),
              IF(eq(103, 0), [v.confirm(104, 'Nhận nhiệm vụ diệt quái vật?'),
                              IF(eq(104, 1), [SET(110, 1), v.mission('Diệt quái vật phía nam'),
                                              v.log('Trưởng làng nhờ diệt quái vật phía nam.'), HEAL,
                                              v.msg('Cả đội đã được hồi phục.'),
                                              # the elder paces: scripted walks (op 0x11) animate him
                                              op(0x11, L(elder), L(v.at['N'][0]), L(v.at['N'][1] - 32), L(2)),
                                              op(0x11, L(elder), L(v.at['N'][0]), L(v.at['N'][1]), L(2))])],
                 [v.say(elder, 'Trưởng làng', 'Vậy hẹn cháu lần sau.')]))
    v.trigger([8], AND(KEY, eq(105, 1), *v.near('C')), v.msg('Rương đã trống.'))
    v.trigger([8], AND(KEY, eq(105, 0), *v.near('C')), SET(105, 1), op(8, L(chest), L(1)),
              *[op(0x34, L(kind), L(i), L(n), 2, 106) for kind, i, n in    # kind 1 item, 0 equipment, 2 money
                ((1, 4, 3), (1, 2, 1), (0, 0, 1), (0, 18, 1), (0, 63, 1), (0, 56, 1), (2, 0, 300))],
              v.msg('Nhận 3 Thuốc hồi máu, Bột khói, Kiếm, Áo vải, Đá lửa, Quặng 1 và 300 tiền.'))
    v.trigger([8], AND(KEY, *v.near('S')),
              v.choice(103, 'Thợ rèn', 'Mua thuốc|Mua vũ khí|Rèn đồ'),
              IF(eq(103, 0), [op(0x43, L(0), L(3))],              # item shop, stock skillGroups[3]
                 [IF(eq(103, 1), [op(0x43, L(1), L(2))],         # weapon shop, skillGroups[2]
                     [IF(eq(103, 2), [op(0x43, L(2), L(0))])])]))  # forge
    v.trigger([8], AND(KEY, *v.near('X')),
              v.say(master, 'Võ sư', 'Trả 50 tiền để đấu với đệ tử của ta?'),
              op(0x47, 2, 109, L(50), L(20), L(3)), HEAL)   # the challenge does not restore the party itself
    v.trigger([8], AND(KEY, *v.near('V')), SAVE)
    v.trigger([8], AND(KEY, *v.near('B')),                # flying lesson: the purchase prompt (op 0x40)
              v.say(flyer, 'Người bay', 'Muốn học bay không?'), op(0x40, 2, 112))
    v.trigger([8], AND(KEY, eq(108, 0), *v.near('M')),
              v.say(beast, 'Quái vật', 'Grừừ!'), op(0x39, 2, 107, L(0), L(1), L(0)),
              IF(eq(107, 1), [op(0x15, L(beast)), SET(108, 1), SET(0, 1), v.log('Trưởng làng nhờ diệt quái vật phía nam.', 1),
                              v.mission('Đi qua cổng về phía đông nam'), AUTOSAVE],
                 [v.msg('Thua rồi... hãy nghỉ ngơi rồi quay lại.'), HEAL]))
    v.trigger([3], AND(*v.near('D', 10)), op(0x19, L(2), L(enter_f[0]), L(enter_f[1]), L(0)))

    f.actor('H', 0, party=0)
    f.actor('F', 1, attrs=0x23, party=1)
    f_door, stone = f.actor('D', 4, attrs=0x23), f.actor('T', 9)
    f.trigger([0, 3, 8], ALWAYS, POS)
    f.trigger([0], ALWAYS, op(0x22, L(6)))                # effect 6: flying is free on the hill
    f.trigger([1], eq(111, 0), SET(111, 1), f.msg('Có một bia đá ở phía đông bắc.'))
    f.trigger([3], AND(*f.near('D', 10)), op(0x19, L(1), L(v.at['e'][0]), L(v.at['e'][1]), L(1)))
    f.trigger([8], AND(KEY, *f.near('T')),
              f.say(stone, 'Bia đá', 'Hành trình của các bạn đã đến hồi kết.'),
              f.confirm(104, 'Kết thúc trò chơi?'),
              IF(eq(104, 1), [f.end('Chúc mừng! Bạn đã hoàn thành trò chơi.')]))

    recs = [lv.record() for lv in (title, v, f)]
    table = [sum(len(r) for r in recs[:k + 1]) for k in range(len(recs) - 1)]    # counted from the table end
    put('s0', pk('H', len(table)) + b''.join(s32(o) for o in table) + b''.join(recs))
    for lv in (title, v, f):
        lv.tilemap()


# ---- bitmap font /ui.x6f (Graphics.readFontFile): UTF name, int count, per font: UTF chars,
# int cellW, int cellH, int size, glyph bitmaps (rows of ceil(cellW/8) bytes, LSB = left) ----
def font():
    chars = set(texts)
    for src, code in java():           # every string and char literal of the code
        for lit in re.findall(r'"((?:[^"\\\n]|\\.)*)"|\'((?:[^\'\\\n]|\\.))\'', code):
            chars.update(re.sub(r'\\.', '', lit[0] + lit[1]))
    chars = ''.join(sorted(c for c in chars if c >= ' '))
    bits = bytearray()
    for c in chars:                    # 12x12 cell, the 3x5 glyph doubled at (0, 1)
        cell = bytearray(24)
        for r, row in enumerate(glyph(c)):
            for k in range(3):
                if row >> (2 - k) & 1:
                    for y in (1 + 2 * r, 2 + 2 * r):
                        for x in (2 * k, 2 * k + 1):
                            cell[y * 2 + x // 8] |= 1 << x % 8
        bits += cell
    one = utf(chars) + s32(12) + s32(12) + s32(len(bits)) + bytes(bits)
    put('ui.x6f', utf('x6') + s32(2) + one + one)     # font 0 and font 1 (drawLabel)


# ---- --check: read the files back the way the game's readers do ----
class In:
    def __init__(self, name):
        self.d, self.p = written[name], 0

    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v[0] if len(v) == 1 else v

    def utf(self):
        n = self.take('H')
        self.p += n
        return self.d[self.p - n:self.p].decode('utf-8')

    def shorts(self): return [self.take('h') for _ in range(self.take('h'))]


# argument shorts per opcode as Scene.executeOp reads them (0x04 is decoded separately)
ARGS = {0x01: 4, 0x08: 4, 0x0A: 6, 0x0B: 6, 0x15: 2, 0x19: 8, 0x1A: 6, 0x1B: 4, 0x25: 8, 0x26: 4,
        0x2C: 0, 0x31: 0, 0x34: 8, 0x39: 8, 0x3B: 2, 0x3C: 0, 0x3D: 2, 0x43: 4, 0x47: 8, 0x55: 2,
        93: 4, 0x6D: 0, 0x22: 2, 0x40: 2, 0x11: 8}
STRING_ARGS = {0x1A: (3, 5), 0x1B: (3,), 0x25: (5, 7), 0x26: (3,), 0x3B: (1,), 0x55: (1,), 93: (1,)}


def check():
    bad = []
    def need(ok, what):
        if not ok:
            bad.append(what)

    def sheet(name, actions=1):
        r = In(name[1:])
        img = r.utf()
        need(img[1:] in written, name + ': no image ' + img)
        w, h = struct.unpack_from('>II', written.get(img[1:], b'\0' * 24), 16)
        frames = [r.take('6h') for _ in range(r.take('h'))]
        for x, y, fw, fh, ox, oy in frames:
            need(x + fw <= w and y + fh <= h, name + ': frame outside its image')
        acts = [[r.take('hh') for _ in range(r.take('h'))] for _ in range(r.take('h'))]
        need(len(acts) >= actions, '%s: %d actions, %d used' % (name, len(acts), actions))
        need(all(a and all(f < len(frames) and t >= 1 for f, t in a) for a in acts), name + ': bad steps')

    # levels
    r = In('s0')
    offsets = [r.take('i') for _ in range(r.take('H'))]
    base = r.p
    for n, off in enumerate([0] + offsets):
        r.p = base + off
        name, map_id = r.utf(), r.take('h')
        sheets = [r.take('q') for _ in range(r.take('b'))]
        layers = [r.take('b') for _ in range(r.take('b'))]
        strings = [r.utf() for _ in range(r.take('h'))]
        actors = []
        for _ in range(r.take('h')):
            a = r.take('hhhhbibbb')
            actors.append(a)
            r.p += 2 * a[8]
            need(a[0] < len(sheets) and sheets[a[0]] >= 0 and a[4] < len(layers), 'level %d: actor sheet/layer' % n)
        need(r.take('h') == 0 and len(sheets) >= 2, 'level %d: scripts/sheets' % n)
        for sid in sheets:
            if sid >= 0:
                sheet('/sp%d' % sid, 16)
        if map_id >= 0:
            m = In('map%d' % map_id)
            cols, rows = m.take('h'), m.take('h')
            m.p += 4
            need(m.utf()[1:] in written, 'map%d: tileset' % map_id)
            need(len(m.d) == m.p + 1 + m.take('b') * (1 + cols * rows) + cols * rows, 'map%d: size' % map_id)
        for t in range(r.take('h')):
            events = [r.take('b') for _ in range(r.take('b'))]
            code = [r.take('h') for _ in range(r.take('h') // 2)]
            pos = [0]
            def rd():
                pos[0] += 1
                return code[pos[0] - 1]
            def cond():
                kind = rd()
                if kind == 0:
                    pos[0] += 5
                else:
                    for _ in range(rd()):
                        cond()
            def block():
                for _ in range(rd()):
                    size, opc, start = rd(), rd(), pos[0]
                    if opc == 4:
                        rd(), cond(), rd(), block(), rd(), block()
                    else:
                        need(opc in ARGS and size == 2 + 2 * ARGS[opc], 'level %d trigger %d: op %x size' % (n, t, opc))
                        for k in STRING_ARGS.get(opc, ()):
                            need(code[start + k] < len(strings), 'level %d trigger %d: string' % (n, t))
                        pos[0] += ARGS.get(opc, 0)
                    need(pos[0] - start == size // 2 - 1, 'level %d trigger %d: op %x length' % (n, t, opc))
            cond()
            block()
            need(pos[0] == len(code), 'level %d trigger %d: code length' % (n, t))
        print('level %d %r: map %d, %d actors, %d strings' % (n, name, map_id, len(actors), len(strings)))

    for name in ('/b_hero0', '/b_hero1', '/b_mon0', '/b_mon1', '/b_mon2'):
        sheet(name, 18)
    count = In('MonsterData.dat').take('h')
    exp = [int(v) for v in re.search(r'enemyGroupOffsets = \{([^}]*)\}', open(os.path.join(JAVA, 'GameCore.java')).read()).group(1).split(',')]
    r = In('EnemyTeam.dat')
    g = 0
    while g < len(exp) and exp[g] < len(r.d):
        r.p = exp[g] + 2
        ids = r.shorts()
        need(1 <= len(ids) <= 5 and r.p <= exp[g + 1] and all(k < count for k in ids), 'EnemyTeam group %d' % g)
        g += 1
    for name in ('/f_effect', '/a_xz', '/a_button', '/a_feng', '/ui_point', '/a_bloodKill', '/a_key1', '/a_key3'):
        sheet(name, {'/f_effect': 12, '/a_button': 3}.get(name, 1))     # actions the code plays
    for src, code in java():
        for path in re.findall(r'"/([A-Za-z_][\w.]*)"', code):
            need(any(f.startswith(path) for f in os.listdir(OUT)), src + ': missing /' + path)   # or a prefix
    print('\n'.join(bad) or 'check: all files read back as the game reads them')
    return not bad

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    art()
    tables()
    levels()
    font()                 # last: it takes the characters of every text written
    if '--check' in sys.argv:
        sys.exit(0 if check() else 1)
