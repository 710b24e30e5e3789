# Generator of the placeholder game data (/cfg, /t, /a, /l0, /l1) and blank art (PNG) in src/main/resources.
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, pixel):
    # pixel(x, y) -> (r, g, b); 8-bit RGB, filter 0 on every row
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def cfg():
    d = struct.pack('>bbb', 4, 1, 2)               # spriteCount, imageCount, levelCount
    d += struct.pack('>i', 0x3)                    # iconMap: image 0 preloaded in levels 0 and 1
    types = [0] * 30 + [1, 1, 1, 3] + [1] * 5      # sprite per unit type 0..38
    d += struct.pack('>b', len(types)) + bytes(types)
    shift, scale, frac = 6, 10, 8
    size = 1 << shift
    d += struct.pack('>BBB', shift, scale, frac)
    for i in range(size + 1):
        a = i * math.pi / (2 * size)
        sin_q = int(math.floor((1 << scale) * math.sin(a) + 0.5))
        tan_q = min(32767, int(math.floor((1 << frac) * math.tan(a) + 0.5)))
        d += struct.pack('>hh', sin_q, tan_q)
    return d


TEXTS = {
    16: 'Bạn đã thua. Tải lại?', 17: 'Về menu chính?', 18: 'Tải trò chơi?', 19: 'Đóng',
    20: 'Có', 21: 'Không',
    29: 'Tháo', 30: 'Trang bị', 31: 'Dùng', 32: 'Mua', 33: 'Bán',
    34: 'Tấn công', 35: 'Kỹ năng', 36: 'Vật phẩm', 37: 'Phòng thủ', 38: 'Thoát',
    41: 'An', 42: 'Bình',
    54: 'Tăng phòng thủ', 56: 'Tăng phòng thủ',
    57: 'Kiếm gỗ', 58: 'Kiếm sắt', 59: 'Gậy gỗ', 60: 'Gậy sắt',
    61: 'Áo vải', 62: 'Áo giáp', 63: 'Áo choàng', 64: 'Giáp bạc',
    65: 'Thuốc HP lớn', 66: 'Thuốc MP lớn', 67: 'Thuốc hồi phục', 68: 'Thuốc HP vừa',
    69: 'Thuốc HP nhỏ', 70: 'Thuốc MP nhỏ', 71: 'Thuốc MP vừa',
    72: 'Chiêu 1', 73: 'Chiêu 2', 74: 'Chiêu 3', 75: 'Chiêu 4', 76: 'Chiêu 5', 77: 'Chiêu 6',
    78: 'Chiêu 7', 79: 'Chiêu 8', 80: 'Chiêu 9', 81: 'Hồi máu cả đội 1', 82: 'Hồi máu cả đội',
    83: 'Hồi máu cả đội 2', 84: 'Hồi máu cả đội 3', 86: 'Đánh một kẻ địch', 88: 'Hồi máu một người',
    90: 'Đánh mọi kẻ địch', 91: 'Hồi máu 1', 92: 'Hồi máu 2', 93: 'Hồi máu 3',
    94: 'Bảo vật', 95: 'Vật phẩm đặc biệt', 96: 'Kiếm báu', 97: 'Vũ khí đặc biệt', 98: 'Nhẫn', 99: 'Vòng cổ',
    100: 'Xin chào!', 117: 'Cửa hàng đây.',
    118: 'Dạo này quái vật hay lảng vảng ngoài đồng phía nam. Muốn mua thuốc thì ghé cửa hàng, còn rương báu thì cứ mở.',
    123: 'Nhiệm vụ 1', 124: 'Mô tả nhiệm vụ', 127: 'Thông báo 1', 128: 'Thông báo 2',
}


def texts():
    d = struct.pack('>H', 129)
    for i in range(129):
        s = TEXTS.get(i, 'Lời thoại %d' % (i - 100) if 100 <= i < 118 else 't%d' % i)
        u = s.encode('utf-16-be')
        d += struct.pack('>H', len(u) // 2) + u
    return d


def sprite(image, regions, frames, rects, anims, offsets):
    # frames: (rectA, rectB, [(region, dx, dy)]); anims: (offsetRecord, [(frame, duration)])
    d = struct.pack('>hh', image, len(regions)) + b''.join(bytes(r) for r in regions)
    d += struct.pack('>h', len(frames))
    for a, b, parts in frames:
        d += struct.pack('>BBB', len(parts), a, b)
        d += b''.join(struct.pack('<H', r) + struct.pack('>bb', dx, dy) for r, dx, dy in parts)
    d += struct.pack('>B', len(rects)) + b''.join(struct.pack('>bbbb', *r) for r in rects)
    d += struct.pack('>h', len(anims))
    for off, steps in anims:
        d += struct.pack('>BB', len(steps), off) + b''.join(struct.pack('>BB', f, t) for f, t in steps)
    d += struct.pack('>B', len(offsets)) + b''.join(struct.pack('>hhhh', x, y, 0, 0) for x, y in offsets)
    return d


def units():
    part = [(0, -8, -16)]
    box = (-8, -16, 8, 0)
    walk = {4: 1, 5: 2, 6: 3, 7: 4}
    # anims 9 (attack) and 10 (skill) end on frame 1, whose rectangle B is the hit marker
    actors = sprite(0, [(0, 0, 16, 16)], [(0, 1, part), (0, 2, part)], [box, (0, 0, 0, 0), (1, 0, 1, 0)],
                    [(walk.get(n, 0), [(0, 3), (1, 0)] if n in (9, 10) else [(0, 3)]) for n in range(15)],
                    [(0, 0), (-512, 0), (512, 0), (0, 512), (0, -512)])
    static = sprite(0, [(0, 0, 16, 16)], [(0, 1, part)], [box, (0, 0, 0, 0)], [(0, [(0, 0)])] * 100, [(0, 0)])
    # frame 0 draws nothing (floor), frame 1 is the wall tile
    tiles = sprite(0, [(16, 0, 16, 16)], [(0, 0, []), (0, 0, [(0, 0, 0)])], [(0, 0, 0, 0)], [(0, [(0, 0)])], [(0, 0)])
    # link n: rectangle B = {kind, target level, camera flag, 0}
    kinds = [(3, 0, 0, 0), (3, 0, 0, 0), (2, 0, 0, 0), (3, 0, 1, 0), (1, 1, 0, 0), (1, 0, 0, 0)]
    # links 6 and 7 fire on contact (kind 0) to level 1 and back to level 0; their contact box lies
    # right of the arrival point, so an arrival does not fire them again
    walk_on = [(12, -16, 28, 0), (0, 1, 0, 0), (0, 0, 0, 0)]
    links = sprite(0, [(0, 0, 16, 16)], [(0, n + 1, part) for n in range(6)] + [(7, 8, part), (7, 9, part)],
                   [box] + kinds + walk_on, [(0, [(n, 0)]) for n in range(8)], [(0, 0)])
    return actors + static + tiles + links


def level(cols, rows, walls, placements):
    attr = bytearray(cols * rows)
    art = bytearray(cols * rows)
    for c, r in walls:
        attr[r * cols + c] = 10                    # Hero.tileFlags: 10 -> 0x18, blocks party and units
        art[r * cols + c] = 1
    d = struct.pack('>hhbb', cols, rows, 2, 2) + bytes(attr) + bytes(art) + struct.pack('>h', len(placements))
    for p in placements:
        d += struct.pack('>bhhhhhhhhb', *p)
    return d


def main():
    write('cfg', cfg())
    write('t', texts())
    write('a', units())
    # (type, id, anim, x, y, ax1, ay1, ax2, ay2, dialog)
    write('l0', level(30, 40, [(c, 7) for c in range(3)], [
        (33, 20, 0, 8, 8, 0, 0, 240, 640, 0),
        (33, 21, 2, 120, 200, 0, 0, 240, 640, 0),
        (33, 22, 3, 360, 160, 240, 0, 480, 320, 0),
        (33, 23, 4, 200, 100, 0, 0, 0, 0, 0),
        (33, 32, 6, 228, 80, 0, 0, 0, 0, 0),
        (7, 24, 4, 120, 300, 60, 240, 180, 360, 0),
        (25, 25, 2, 60, 150, 0, 0, 0, 0, 0),
        (37, 26, 1, 180, 150, 0, 0, 0, 0, 0),
        (34, 27, 3, 120, 500, 104, 484, 136, 516, 0),
        # task trigger (QuestScripts 1): records task 0, then saves to the free slot
        (34, 31, 12, 220, 40, 204, 24, 236, 56, 0),
        # Units update newest first. The recruit (id 1) comes before the intro (EventScripts 0, in
        # view: it starts at once and its first op makes the recruit join), and the trigger that
        # raises the leader to level 5 comes last, so it runs before the intro's battle.
        (1, 1, 0, 70, 50, 0, 0, 0, 0, 0),
        (34, 29, 0, 24, 40, 16, 24, 32, 40, 0),
        (34, 28, 11, 40, 40, 32, 32, 48, 48, 0),
    ]))
    write('l1', level(15, 20, [], [(33, 20, 5, 120, 160, 0, 0, 0, 0, 0), (33, 21, 7, 40, 50, 0, 0, 0, 0, 0)]))

    def cells(x, y):
        return (192, 192, 192) if x % 16 in (0, 15) or y % 16 in (0, 15) else (128, 128, 128)
    write('i0.png', png(32, 16, cells))
    for name in ('logo0', 'logo1', 'logo2', 'biaoti', 'last'):
        write(name + '.png', png(8, 8, lambda x, y: (24, 24, 24)))


main()
