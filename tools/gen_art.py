#!/usr/bin/env python3
"""Writes the blank placeholder art and silent music into src/main/resources.

The game's real pictures and tracks are not part of this repository: every picture
is a one-colour rectangle of the size the code cuts and draws, every track a silent
MIDI file. Run from the repository root: python3 tools/gen_art.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(name, w, h, rgb, right=None):
    # one colour; with right, the right half in a second colour
    row = bytes(rgb) * (w // 2) + bytes(right or rgb) * (w - w // 2)
    raw = b''.join(b'\0' + row for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(name):
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'  # tempo, 384 silent ticks, end
    with open(os.path.join(OUT, name + '.mid'), 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# BattleScreen.enemyTable column 0: each monster's height
MONSTER_HEIGHTS = [24, 32, 30, 32, 42, 48, 48, 48, 46, 31, 48, 28, 39, 30, 31, 47,
                   31, 31, 45, 45, 48, 61, 48, 63, 31, 48, 63, 64, 68, 63, 56, 71]

ART = {
    'lg01': (120, 60, (200, 60, 40)), 'lg02': (120, 60, (40, 60, 200)),
    'title_bg': (240, 320, (230, 200, 150)), 'title_font': (200, 60, (160, 40, 30)),
    'title_state': (12, 12, (160, 40, 30)),
    'title_choise_1': (49, 91, (120, 80, 40)), 'title_choise_2': (49, 91, (240, 190, 100)),
    'title_s': (200, 208, (200, 120, 90)),
    'mn1': (240, 105, (90, 60, 40)), 'mn2': (240, 105, (60, 90, 40)), 'mn3': (240, 105, (40, 60, 90)),
    'ab1': (80, 105, (220, 200, 180)), 'ab2': (80, 105, (220, 200, 180)), 'ab3': (80, 105, (220, 200, 180)),
    'house1': (64, 64, (150, 90, 50)), 'house2': (64, 64, (150, 90, 50)), 'house3': (64, 64, (150, 90, 50)),
    'kx1': (192, 32, (30, 30, 200)), 'lin_1': (192, 32, (230, 230, 240)),
    'npc0': (192, 32, (200, 30, 30)), 'npc1': (192, 32, (200, 120, 30)), 'npc2': (192, 32, (120, 30, 160)),
    'bq_1': (160, 32, (250, 250, 60)),
    'fkx2': (192, 48, (30, 30, 200)), 'lin': (192, 48, (230, 230, 240)), 'lln': (192, 48, (220, 80, 150)),
    'tx1': (128, 32, (255, 240, 120)), 'tx3': (128, 16, (120, 255, 120)),
    'fm1': (96, 16, (255, 255, 255)), 'fm2': (32, 16, (255, 80, 80)),
    'num1': (88, 12, (255, 255, 255)), 'num2': (88, 12, (255, 80, 80)),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in ART.items():
        png(name, w, h, rgb)
    png('tile', 32, 16, (90, 150, 70), (70, 60, 50))  # map tiles, 16x16: 0 open ground, 1 blocked
    for i in range(5):
        png('fight%d' % i, 240, 130, (60 + 30 * i, 100, 140 - 20 * i))
    for i, h in enumerate(MONSTER_HEIGHTS):
        png('monster%d' % i, 40, h, (100 + 4 * i, 40, 60))
    for name in [str(i) for i in range(9)] + ['f0', 'f1']:
        midi(name)
