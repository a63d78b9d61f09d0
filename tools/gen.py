#!/usr/bin/env python3
"""Writes the game's data into src/main/resources in the layouts its readers expect:
placeholder images, sprite sheets (SpriteSheet.load), maps (TileMap.openMap), scripts
(ScriptRunner.load), the dialog table (Actor), the tables GameCanvas.loadTables reads and the
enemy records (EnemyRecord). Run from the project root: python3 tools/gen.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>b', v); return self
    def bool(self, v): self.b += struct.pack('>?', v); return self
    def short(self, v): self.b += struct.pack('>h', v); return self
    def int(self, v): self.b += struct.pack('>i', v); return self

    def utf(self, s):
        data = s.encode('utf-8')
        self.b += struct.pack('>H', len(data)) + data
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(self.b)


def write_png(name, w, h, pixel):
    """pixel(x, y) gives the RGB bytes of each pixel."""
    rows = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(data)


def png(name, w, h, color):
    write_png(name, w, h, lambda x, y: bytes(color))


def sheet(name, anims):
    """anims: a list of animations, each a list of frames, each a list of (rgb, x, y, w, h)."""
    commands, sheet_frames, animations = [], [], []
    for frames in anims:
        animation = []
        for frame in frames:
            sheet_frame = []
            for rgb, x, y, w, h in frame:
                key = (rgb, w, h)
                if key not in commands:
                    commands.append(key)
                sheet_frame.append((commands.index(key), x, y))
            sheet_frames.append(sheet_frame)
            animation.append(len(sheet_frames) - 1)
        animations.append(animation)
    o = Out().byte(0).short(len(commands))
    for rgb, w, h in commands:
        o.byte(3).int(rgb).short(w).short(h)
    o.short(len(sheet_frames))
    for sheet_frame in sheet_frames:
        o.short(len(sheet_frame))
        for index, x, y in sheet_frame:
            o.short(index).short(x).short(y).byte(0)
        o.byte(0)
    o.short(len(animations))
    for animation in animations:
        o.byte(0).short(len(animation))
        for index in animation:
            o.short(index).short(200)
    o.save(name + '.bin')


def walker(name, body, face, left=-6, top=-10):
    # 0-3 stand facing down, up, left, right; 4-7 walk the same ways
    faces = [(-2, 0), (-2, top), (left, -6), (left + 8, -6)]
    anims = []
    for walk in (0, 1):
        for fx, fy in faces:
            frames = []
            for bob in ((0, 1) if walk else (0,)):
                frames.append([(body, left, top - bob, 12, 14), (face, fx, fy - bob, 4, 4)])
            anims.append(frames)
    sheet(name, anims)


def flash(name, color, anims=2):
    sheet(name, [[[(color, -s, -s - 8, 2 * s, 2 * s)] for s in (4, 8, 12)] for _ in range(anims)])


def images():
    for name, w, h, c in [('gameLogo', 240, 320, (20, 30, 60)), ('gameLogo1', 200, 60, (180, 140, 40)),
                          ('soundAsk', 240, 30, (90, 90, 90)), ('bg', 240, 320, (10, 10, 30)),
                          ('logo51', 30, 30, (200, 60, 60)), ('logo52', 30, 30, (60, 60, 200)),
                          ('zdtouxiang', 204, 89, (150, 110, 90)), ('bk_07', 16, 16, (90, 140, 200)),
                          ('bk_03', 142, 42, (120, 60, 30)), ('btn_05', 16, 16, (120, 60, 30)),
                          ('shang', 16, 16, (120, 60, 30)), ('zhandouUI-1', 110, 114, (70, 30, 20)),
                          ('zhizhen0', 12, 12, (255, 230, 0)), ('zhizhen1', 12, 12, (255, 80, 0)),
                          ('bk_02', 16, 16, (40, 40, 40)), ('zdbj1', 240, 250, (40, 70, 40)),
                          ('zdbj2', 240, 250, (70, 60, 40)), ('xieshuzi0', 180, 18, (255, 60, 60)),
                          ('xieshuzi1', 180, 18, (60, 255, 60)), ('skills_ico', 16, 16, (200, 200, 0)),
                          ('fonts', 140, 112, (230, 200, 120)), ('img1', 120, 36, (230, 200, 120)),
                          ('img2', 140, 56, (230, 200, 120)), ('frame', 30, 15, (200, 150, 60)),
                          ('select', 40, 19, (255, 200, 80)), ('tree', 16, 32, (20, 90, 30)),
                          ('flower', 8, 8, (230, 80, 160))]:
        png(name, w, h, c)
    for i in range(6):
        png('logo%d' % i, 40, 40, (60 + 30 * i, 200 - 25 * i, 90))
    # HP bar frame, HP fill and MP fill, one 12-pixel row each
    bars = [(40, 20, 10), (220, 40, 40), (40, 80, 220)]
    write_png('hpmpsp', 90, 36, lambda x, y: bytes(bars[y // 12]))
    # one 16x16 tile a colour, edged darker: grass, wall, path, water
    ground = [(60, 150, 60), (110, 90, 70), (200, 180, 120), (50, 90, 200)]
    write_png('tiles', 64, 16, lambda x, y: bytes([v * 3 // 4 if x % 16 == 0 or y == 0 else v
                                                   for v in ground[x // 16]]))


def sheets():
    walker('N00', 0x3060E0, 0xFFE0C0)
    walker('N02', 0xC08030, 0xFFE0C0)
    walker('N03', 0x9040C0, 0xFFE0C0)
    walker('E04', 0xD03030, 0xFFFF00, left=2, top=2)
    sheet('M13', [[[(0xE02020, 0, -20, 3, 20), (0xFFFFFF, 3, -20, 8, 6)]],
                  [[(0xE02020, 0, -20, 3, 20), (0xFFFF00, 3, -20, 8, 6)]]])
    sheet('M14', [[[(0x40C0FF, -4, -12, 8, 8)], [(0x2080C0, -3, -11, 6, 6)]]])
    sheet('emo', [[[(0xFFFFFF, -6, -8, 12, 10)], [(0xFFFF80, -6, -9, 12, 10)]]])
    flash('M07', 0xFFE040)
    flash('M15', 0x808080)
    flash('M00', 0xFF8020)
    flash('M01', 0x40FFFF)


def tilemap(name, title, cols, rows, walls, water, monsters, back, mid, front, entities, events, regions):
    grid = [[0] * rows for _ in range(cols)]
    for c in range(cols):
        for r in range(rows):
            if c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls:
                grid[c][r] = 1
            elif (c, r) in water:
                grid[c][r] = 3
    o = Out().byte(1).utf('tiles').utf(title).int(16).int(16).int(cols).int(rows).byte(1)
    for c in range(cols):
        for r in range(rows):
            o.int(grid[c][r])
    for c in range(cols):
        for r in range(rows):
            o.byte(0)
    for c in range(cols):
        for r in range(rows):
            o.bool(grid[c][r] in (1, 3))
    o.bool(True).int(len(monsters))
    for kind, x, y in monsters:
        o.int(kind).int(x).int(y)
    for layer in (back, mid, front):
        o.int(len(layer))
        for custom, frame, file, x, y in layer:
            o.bool(custom)
            if custom:
                o.int(frame).utf(file)
            else:
                o.byte(frame).utf(file)
            o.int(x).int(y).int(0).int(0).int(0)
    o.int(len(entities))
    for x, y, kind, direction in entities:
        o.int(x * 16).int(y * 16).int(kind).byte(0).byte(direction)
    o.int(len(events))
    for x, y, w, h, kind, script in events:
        o.short(x * 16).short(y * 16).short(w * 16).short(h * 16).byte(kind).bool(False).utf(script)
        o.short(-1).bool(False)
    o.byte(len(regions))
    for rname, col, row in regions:
        o.utf(rname).int(col).int(row).int(16).int(16)
    o.save(name + '.map')


def maps():
    walls = set([(c, 10) for c in range(1, 12)] + [(12, r) for r in range(4, 11)] + [(20, r) for r in range(14, 20)])
    water = set((c, r) for c in range(24, 28) for r in range(3, 7))
    tilemap('Map01', '\u6751\u843d', 30, 24, walls, water, [(0, 23, 19), (1, 26, 20)],
            [(False, 0, 'flower', 56, 40), (False, 0, 'flower', 200, 120)],
            [(False, 0, 'tree', 96, 48), (False, 0, 'tree', 160, 250), (True, 0, 'M14', 300, 60)],
            [(False, 0, 'tree', 340, 200)],
            [(5, 5, 0, 0), (8, 4, 1, 0), (14, 6, 2, 2)],
            [(0, 0, 1, 1, 1, 's_intro'), (7, 7, 1, 1, 0, 's_sign'), (9, 4, 2, 1, 4, 's_task'),
             (15, 6, 1, 1, 0, 's_done'), (3, 3, 1, 1, 0, 's_equip'), (28, 12, 1, 2, 0, 's_gate')],
            [('\u6cc9\u6c34', 22, 5)])
    tilemap('Map02', '\u6811\u6797', 20, 24, set((c, 12) for c in range(5, 19)), set(), [],
            [], [(False, 0, 'tree', 60, 60)], [],
            [(2, 4, 0, 3), (6, 5, 2, 0)],
            [(1, 3, 1, 2, 0, 's_back'), (6, 6, 1, 1, 0, 's_join'), (10, 4, 1, 1, 0, 's_shake')],
            [])


# operand counts of OpTable, needed to know when a count is written into the stream
STR = {4: -1, 15: -1, 71: -1}
INT = {37: -1}


def script(name, ops, stats=(), local=(), out=OUT):
    """ops: (opcode, [strings], [ints]); the last op is never run, so a no-op closes each script."""
    ops = list(ops) + [(64, [], [])]
    o = Out().short(len(ops))
    for code, strs, ints in ops:
        o.short(code)
        if STR.get(code) == -1:
            o.int(len(strs))
        if INT.get(code) == -1:
            o.int(len(ints))
        for s in strs:
            o.utf(s)
        for i in ints:
            o.int(i)
    o.short(0).short(len(stats))
    for n, v in stats:
        o.utf(n).int(v)
    o.short(len(local))
    for n, v in local:
        o.utf(n).int(v)
    with open(os.path.join(out, name + '.sc'), 'wb') as f:
        f.write(o.b)


def scripts():
    script('s_intro', [(1, ['introSeen'], [0, 3]), (0, ['introSeen'], [1]), (27, ['intro'], [0, -1])],
           stats=[('introSeen', 0)])
    script('s_sign', [(4, ['steps', 'steps', '1', '+'], []), (2, ['steps'], [1, 4]), (27, ['sign2'], [0, -1]),
                      (64, [], []), (27, ['sign1'], [0, -1])], stats=[('steps', 0)])
    script('s_task', [(20, [], [0]), (13, [], [500]), (27, ['task'], [0, -1])])
    script('s_done', [(1, ['\u91c7\u836f'], [1, 4]), (21, [], [0]), (27, ['done'], [0, -1]), (64, [], [])])
    script('s_equip', [(71, [], [6])])
    script('s_gate', [(9, ['Map02'], [102, 1])])
    script('s_back', [(9, ['Map01'], [101, 2])])
    script('s_join', [(1, ['joined'], [0, 4]), (0, ['joined'], [1]), (31, [], [1]), (27, ['join'], [1, 1])],
           stats=[('joined', 0)])
    script('s_shake', [(68, [], [20, 3]), (69, ['ff', '80'], [10]), (35, ['emo'], []), (13, [], [800]),
                       (27, ['shake'], [0, -1])])


def dialogs():
    rows = [('intro', '\u6751\u957f', '\u6b22\u8fce\u6765\u5230\u6751\u5b50\u3002\u7528\u65b9\u5411\u952e\u884c\u8d70\uff0c\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\u3002'),
            ('sign1', '\u8def\u724c', '\u5317\u8fb9\u662f\u6751\u5b50\uff0c\u4e1c\u8fb9\u662f\u6811\u6797\u3002'),
            ('sign2', '\u8def\u724c', '\u4f60\u5df2\u7ecf\u6765\u8fc7\u8fd9\u91cc\u4e86\u3002'),
            ('task', '\u5927\u5a18', '\u8bf7\u5e2e\u6211\u53bb\u91c7\u4e9b\u836f\u8349\u3002'),
            ('done', '\u5927\u5a18', '\u591a\u8c22\u4f60\u7684\u836f\u8349\uff01'),
            ('join', '\u5a9a\u5a18', '\u6211\u4e5f\u6765\u5e2e\u4f60\uff01'),
            ('shake', '\u65c5\u4eba', '\u5730\u9707\u4e86\uff01')]
    o = Out().utf('npc').int(len(rows))
    for row in rows:
        for s in row:
            o.utf(s)
    o.save('Npc.bin')


def stats_row(o, level, hp, mp, dodge):
    values = [level, hp, mp, 5 + level, 10 + level, 5, 5, 5, 5, 50, 150, mp, 5, dodge, 0, 10]
    for v in values:
        o.int(v)


def tables():
    o = Out().int(100)
    kinds = ['N00', 'N02', 'N03']
    o.byte(len(kinds))
    for k in kinds:
        o.utf(k)
    o.byte(1).utf('Map01_house').bool(False).int(16 * 16 + 8).int(3 * 16 + 8)
    o.byte(3).byte(10)
    for t in range(3):
        for level in range(1, 11):
            o.int(50 * level)
            stats_row(o, level, 100 + 20 * level + 10 * t, 30 + 10 * level, 50)
    items = [(0, '\u91d1\u521b\u836f', '\u56de\u590d\u751f\u547d50', 0, 50, 0, 50),
             (0, '\u6012\u6c14\u4e39', '\u56de\u590d\u6012\u6c1430', 0, 0, 30, 80),
             (0, '\u4ed9\u4e39', '\u56de\u590d\u751f\u547d300', 20, 300, 0, 300)]
    o.byte(len(items) + 1)
    for kind, n, d, value, hp, rage, price in items:
        o.byte(kind).utf(n).utf(d).int(value).int(hp).int(rage).int(price)
    o.byte(1).utf('\u706b\u7b26').utf('\u706b\u7130\u653b\u51fb\u5168\u4f53\u654c\u4eba')
    for v in (7, 1, 10, 0, 1, 1, 2, 20, 10, 120):
        o.int(v)
    equips = [('\u6728\u5251', '\u653b\u51fb+30', 0, 60, 0, 0, 0, 30, 0),
              ('\u5e03\u8863', '\u9632\u5fa1+10', 1, 40, 0, 0, 10, 0, 0)]
    o.byte(len(equips))
    for n, d, place, price, hp, mo, de, at, sp in equips:
        o.utf(n).utf(d).byte(place).int(price).int(hp).int(mo).int(de).int(at).int(sp)
    o.byte(1).byte(0).utf('\u836f\u8349').utf('\u8349\u836f').int(0).int(10).int(0).int(0).int(0).int(5)
    o.byte(1).byte(1).utf('\u94dc\u94b1').utf('\u4e00\u679a\u94dc\u94b1').int(1).int(1).int(1)
    o.byte(1).byte(2).utf('\u94c1\u5251').utf('\u4e00\u628a\u94c1\u5251').int(100).byte(0).byte(1).int(0)
    for v in range(16):
        o.int(0)
    o.byte(0)
    o.byte(1).int(0).byte(1).utf('\u91c7\u836f').utf('\u7ed9\u5927\u5a18\u91c7\u836f\u8349')
    o.byte(0).byte(0)
    o.byte(0).byte(0).byte(0).int(1)
    o.save('init.bin')


def enemies():
    o = Out()
    for title, icon, exp, hp, mp, dodge, gold, skills, rewards in [
            ('\u53f2\u83b1\u59c6', 'E04', 30, 90, 30, 100, (20, 40), [], [(0, 60), (100, 100)]),
            ('\u91ce\u732a', 'E04', 60, 160, 40, 50, (40, 80), [(5, 40)], [(1, 50), (101, 50)])]:
        o.utf(title).utf(title).int(1).int(exp).utf(icon).byte(len(rewards))
        for count, chance in rewards:
            o.int(count).byte(chance)
        o.int(gold[0]).int(gold[1]).byte(len(skills))
        for skill, weight in skills:
            o.int(skill).byte(weight).byte(0)
        o.utf('')
        stats_row(o, 1, hp, mp, dodge)
    o.save('Enemy.bin')


def sound():
    # a MIDI file of one short note
    track = b'\x00\x90\x3c\x40\x60\x80\x3c\x40\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    with open(os.path.join(OUT, 'sound.mid'), 'wb') as f:
        f.write(data)


def test_scripts():
    # the rules of ScriptRunner, for the tests: jumps both ways, expressions, unknown names, a call
    out = os.path.join(os.path.dirname(__file__), '..', 'src', 'test', 'resources')
    os.makedirs(out, exist_ok=True)
    script('t_rules', [
        (1, ['a'], [5, 3]),                      # 0: a == 5, no jump
        (0, ['kept'], [1]),                      # 1
        (3, ['a'], [5, 4]),                      # 2: a >= 5, jumps to 4
        (0, ['skipped'], [1]),                   # 3
        (4, ['e', 'a', '2', '*', '1', '-'], []),  # 4: e = a * 2 - 1
        (4, ['z', 'nosuch', '4', '+'], []),      # 5: an unknown name counts 0
        (2, ['nosuch'], [0, 8]),                 # 6: an unknown name always jumps
        (0, ['skipped'], [2]),                   # 7
        (61, ['12'], []),                        # 8: push the return point
        (61, ['7'], []),                         # 9: push an argument
        (14, [], [14]),                          # 10: call the function at 14
        (0, ['skipped'], [3]),                   # 11
        (0, ['back'], [1]),                      # 12
        (52, [], []),                            # 13: end
        (62, ['arg'], []),                       # 14: pop the argument
        (4, ['f', 'arg', '1', '+'], []),         # 15: f = arg + 1
        (63, [], [])],                           # 16: return
        stats=[('a', 5), ('kept', 0), ('skipped', 0), ('e', 0), ('z', 9), ('back', 0), ('f', 0)], out=out)
    # walks the player from tile (5, 12) round the wall to (5, 8), waits for it, then sets a stat
    script('t_walk', [(8, [], [0, 5 * 16 + 8, 8 * 16 + 8]), (43, [], [0]), (0, ['arrived'], [1])],
           stats=[('arrived', 0)], out=out)
    # the first map cut short in its region, for a map that fails to load
    with open(os.path.join(OUT, 'Map01.map'), 'rb') as f:
        data = f.read()
    with open(os.path.join(out, 't_cut.map'), 'wb') as f:
        f.write(data[:-4])


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    sheets()
    maps()
    scripts()
    dialogs()
    tables()
    enemies()
    sound()
    test_scripts()
