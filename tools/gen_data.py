#!/usr/bin/env python3
"""Writes every binary and text resource the game reads into src/main/resources.

Art is flat single-colour placeholder PNGs, music is silent MIDI; sprites, maps, stages, tables and
scripts are small working data in the formats the game's readers expect (see Sprite.java for the
.sprite layout). Run from the project root: python3 tools/gen_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb=(40, 40, 80)):
    """A flat w x h PNG of one colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
    write(path, data)


def sprite(path, anims):
    """anims: list of animations, each a list of frames {'dur', 'parts', 'boxes', 'hits'}."""
    out = [len(anims)]
    for frames in anims:
        out.append(len(frames))
        for fr in frames:
            out.append(fr.get('dur', 1))
            for key in ('parts', 'boxes', 'hits'):
                items = fr.get(key, [])
                out.append(len(items))
                for item in items:
                    out.extend(item)
    write(path, struct.pack('<%dh' % len(out), *out))


def midi(path):
    """A silent one-track MIDI file: a tempo, two seconds of nothing, end of track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track)


def utf16_text(path, text):
    """UTF-16LE after a 2-byte mark, as GameCanvas.decodeUtf16Skip reads it."""
    write(path, b'\xff\xfe' + text.encode('utf-16-le'))


def hexname(n):
    return '%x' % n


def art():
    # TitleScreen and GameMenu
    for name, w, h in [('splogo', 60, 40), ('logo', 60, 40), ('cplogo', 60, 40), ('logoM', 60, 40),
                       ('logoM0', 60, 40), ('logoM1', 60, 40), ('str', 80, 20), ('logostar', 30, 30),
                       ('soundAsk', 240, 30), ('title', 160, 60), ('mbg', 240, 120), ('last', 240, 320)]:
        png('/%s.png' % name, w, h, (70, 50, 30))
    sizes = {
        0x14000000: (12, 12),   # battle target cursor
        0x14000001: (8, 8),     # list cursor and scroll thumb
        0x14000002: (240, 320), # help background
        0x14000003: (16, 16),   # scroll arrows, top and bottom halves
        0x14000004: (24, 24),   # menu backdrop frame
        0x14000005: (24, 24),   # panel frame, split 3x3 by MessageBox.drawFrame
        0x14000006: (12, 12),   # item icon
        0x14000008: (12, 12),   # gold and count icon
        0x14000009: (11 * 11, 12),  # digits 0-9 and +, 11x12 cells
        0x1400000a: (11 * 9, 9),    # digits 0-9 and +, 9x9 cells
        0x1400000b: (11 * 9, 12),   # digits 0-9 and -, 9x12 cells
        0x1400000c: (40, 20),   # bottom-left corner piece
        0x1400000d: (40, 20),   # bottom-right corner piece
        0x1400000e: (30, 30),   # ornament
        0x08000004: (4 * 13, 13),   # battle command glyphs, selected
        0x08000005: (4 * 13, 13),   # battle command glyphs
    }
    for ident, (w, h) in sizes.items():
        png('/png/%s.png' % hexname(ident), w, h, (30, 40, 90))


def music():
    for ident in (0xe000000, 0xe000002, 0xe000005):
        midi('/mid/%s.mid' % hexname(ident))


# HUD sprite /sprite/10000000.sprite (image /png/10000001.png) and main-menu sprite
# /sprite/10000003.sprite (image /png/10000002.png). See hud.md for who reads each box.
# Frame: {'dur': n, 'parts': [(sx, sy, w, h, dx, dy)], 'boxes': [(x, y, w, h)], 'hits': []}.
# Boxes and part offsets are relative to the sprite position. Both images are flat placeholders,
# so every part reads from 0,0 and the PNG sizes only need to hold the largest part. List rows
# in animations 2 and 3 are drawn in yellow without an outline, so the HUD PNG wants a dark
# colour (e.g. 0x3A2C20).
# Box 0 is the same in every frame of an animation, because several screens centre the sprite
# from box 0 before they call setFrame. Sizes assume a font about 16 px high.

HUD = [
    # 0 TabMenu: at (0, fontHeight+2); 5 frames = selected tab. Boxes 1..5 label rows (text at box top); box 0 column (unread). Selected tab plate 70 wide, others 60.
    [
        {'dur': 1, 'parts': [(0, 0, 70, 22, 0, 2), (0, 0, 60, 22, 0, 26), (0, 0, 60, 22, 0, 50), (0, 0, 60, 22, 0, 74), (0, 0, 60, 22, 0, 98)], 'boxes': [(0, 0, 70, 122), (8, 5, 48, 16), (8, 29, 48, 16), (8, 53, 48, 16), (8, 77, 48, 16), (8, 101, 48, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 60, 22, 0, 2), (0, 0, 70, 22, 0, 26), (0, 0, 60, 22, 0, 50), (0, 0, 60, 22, 0, 74), (0, 0, 60, 22, 0, 98)], 'boxes': [(0, 0, 70, 122), (8, 5, 48, 16), (8, 29, 48, 16), (8, 53, 48, 16), (8, 77, 48, 16), (8, 101, 48, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 60, 22, 0, 2), (0, 0, 60, 22, 0, 26), (0, 0, 70, 22, 0, 50), (0, 0, 60, 22, 0, 74), (0, 0, 60, 22, 0, 98)], 'boxes': [(0, 0, 70, 122), (8, 5, 48, 16), (8, 29, 48, 16), (8, 53, 48, 16), (8, 77, 48, 16), (8, 101, 48, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 60, 22, 0, 2), (0, 0, 60, 22, 0, 26), (0, 0, 60, 22, 0, 50), (0, 0, 70, 22, 0, 74), (0, 0, 60, 22, 0, 98)], 'boxes': [(0, 0, 70, 122), (8, 5, 48, 16), (8, 29, 48, 16), (8, 53, 48, 16), (8, 77, 48, 16), (8, 101, 48, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 60, 22, 0, 2), (0, 0, 60, 22, 0, 26), (0, 0, 60, 22, 0, 50), (0, 0, 60, 22, 0, 74), (0, 0, 70, 22, 0, 98)], 'boxes': [(0, 0, 70, 122), (8, 5, 48, 16), (8, 29, 48, 16), (8, 53, 48, 16), (8, 77, 48, 16), (8, 101, 48, 16)], 'hits': []},
    ],
    # 1 HeroStatusPanel: centred from box 0 (at 20,65), box 0 = nine-slice frame. 1 name, 2 level label, 3 level value, 4 hp, 5 mp, 6 exp, 7 attack, 8 dodge, 9 defense, 10 crit. Parts: two rules.
    [
        {'dur': 1, 'parts': [(0, 0, 176, 2, 12, 60), (0, 0, 176, 2, 12, 132)], 'boxes': [(0, 0, 200, 190), (12, 12, 176, 20), (12, 36, 80, 20), (92, 36, 96, 20), (12, 64, 176, 20), (12, 86, 176, 20), (12, 108, 176, 20), (12, 136, 84, 20), (104, 136, 84, 20), (12, 158, 84, 20), (104, 158, 84, 20)], 'hits': []},
    ],
    # 2 ResultPanel: centred from box 0 (at 20,65). 1..3 rows, 4 scroll track, 5 description frame (text inset 5). Part: list plate.
    [
        {'dur': 1, 'parts': [(0, 0, 200, 78, 0, 0)], 'boxes': [(0, 0, 200, 190), (8, 6, 172, 20), (8, 28, 172, 20), (8, 50, 172, 20), (186, 6, 8, 64), (0, 86, 200, 104)], 'hits': []},
    ],
    # 3 ItemPanel / ShopScreen: centred from box 0 (at 20,52). 1..3 rows, 4 scroll track, 5 description frame (inset 5), 6 header (icon + coins, black text: no plate). Part: list plate.
    [
        {'dur': 1, 'parts': [(0, 0, 200, 76, 0, 28)], 'boxes': [(0, 0, 200, 216), (8, 34, 172, 20), (8, 56, 172, 20), (8, 78, 172, 20), (186, 34, 8, 64), (0, 112, 200, 104), (8, 2, 184, 20)], 'hits': []},
    ],
    # 4 SaveMenu system menu: centred from box 0 (at 30,96); frame = option-1. 1..4 entries. Part: highlight bar of the selected entry.
    [
        {'dur': 1, 'parts': [(0, 0, 140, 22, 20, 12)], 'boxes': [(0, 0, 180, 128), (20, 12, 140, 22), (20, 38, 140, 22), (20, 64, 140, 22), (20, 90, 140, 22)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 140, 22, 20, 38)], 'boxes': [(0, 0, 180, 128), (20, 12, 140, 22), (20, 38, 140, 22), (20, 64, 140, 22), (20, 90, 140, 22)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 140, 22, 20, 64)], 'boxes': [(0, 0, 180, 128), (20, 12, 140, 22), (20, 38, 140, 22), (20, 64, 140, 22), (20, 90, 140, 22)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 140, 22, 20, 90)], 'boxes': [(0, 0, 180, 128), (20, 12, 140, 22), (20, 38, 140, 22), (20, 64, 140, 22), (20, 90, 140, 22)], 'hits': []},
    ],
    # 5 Save slots (SaveMenu, GameMenu): same box 0 as 4; frame = slot. 1..3 slot rows, one text line high (text at box top). Part: highlight around the selected row.
    [
        {'dur': 1, 'parts': [(0, 0, 156, 28, 12, 18)], 'boxes': [(0, 0, 180, 128), (20, 24, 140, 16), (20, 60, 140, 16), (20, 96, 140, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 156, 28, 12, 54)], 'boxes': [(0, 0, 180, 128), (20, 24, 140, 16), (20, 60, 140, 16), (20, 96, 140, 16)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 156, 28, 12, 90)], 'boxes': [(0, 0, 180, 128), (20, 24, 140, 16), (20, 60, 140, 16), (20, 96, 140, 16)], 'hits': []},
    ],
    # 6 ShopPanel: centred from box 0 (at 60,127); frame = cursor. 1 buy, 2 sell. Parts: both buttons + marker left of the selected one.
    [
        {'dur': 1, 'parts': [(0, 0, 100, 22, 10, 8), (0, 0, 100, 22, 10, 36), (0, 0, 6, 22, 2, 8)], 'boxes': [(0, 0, 120, 66), (10, 8, 100, 22), (10, 36, 100, 22)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 100, 22, 10, 8), (0, 0, 100, 22, 10, 36), (0, 0, 6, 22, 2, 36)], 'boxes': [(0, 0, 120, 66), (10, 8, 100, 22), (10, 36, 100, 22)], 'hits': []},
    ],
    # 7 BattleUI monster bar: renderAt(-17, fontHeight+1). Track under the hp fill. No boxes.
    [
        {'dur': 1, 'parts': [(0, 0, 36, 4, 21, 5)], 'boxes': [], 'hits': []},
    ],
    # 8 BattleUI hero bar: renderAt(0, 320-fontHeight). Tracks under the hp and mp fills. No boxes.
    [
        {'dur': 1, 'parts': [(0, 0, 36, 4, 16, -17), (0, 0, 36, 4, 126, -17)], 'boxes': [], 'hits': []},
    ],
    # 9 BattleUI commands: renderAt(214,120); frame = choice. Boxes read only at frame 0, position 0,0: box i (1..4) + 1 = glyph top-left. Parts: column + marker at the chosen command.
    [
        {'dur': 1, 'parts': [(0, 0, 26, 75, 0, 0), (0, 0, 3, 13, -5, 4)], 'boxes': [(0, 0, 26, 75), (6, 3, 13, 13), (6, 21, 13, 13), (6, 39, 13, 13), (6, 57, 13, 13)], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 26, 75, 0, 0), (0, 0, 3, 13, -5, 22)], 'boxes': [], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 26, 75, 0, 0), (0, 0, 3, 13, -5, 40)], 'boxes': [], 'hits': []},
        {'dur': 1, 'parts': [(0, 0, 26, 75, 0, 0), (0, 0, 3, 13, -5, 58)], 'boxes': [], 'hits': []},
    ],
    # 10 bottom-left corner, drawn at (0,320).
    [
        {'dur': 1, 'parts': [(0, 0, 24, 24, 0, -24)], 'boxes': [], 'hits': []},
    ],
    # 11 bottom-right corner, drawn at (240,320).
    [
        {'dur': 1, 'parts': [(0, 0, 24, 24, -24, -24)], 'boxes': [], 'hits': []},
    ],
]

HUD_PNG_SIZE = (200, 80)

MENU = [
    # 0 backdrop: centred by part width at y 89.
    [
        {'dur': 1, 'parts': [(0, 0, 180, 120, 0, 0)], 'boxes': [], 'hits': []},
    ],
    # 1 label: drawn at ((240 - part width)/2, 320); box 0 = label rect.
    [
        {'dur': 1, 'parts': [(0, 0, 120, 24, 0, -40)], 'boxes': [(0, -40, 120, 24)], 'hits': []},
    ],
    # 2 drifting sprite facing/moving left (position = bottom centre).
    [
        {'dur': 2, 'parts': [(0, 0, 14, 12, -7, -12), (0, 0, 5, 5, -11, -14), (0, 0, 6, 4, -3, -16)], 'boxes': [], 'hits': []},
        {'dur': 2, 'parts': [(0, 0, 14, 12, -7, -12), (0, 0, 5, 5, -11, -14), (0, 0, 6, 4, -3, -2)], 'boxes': [], 'hits': []},
    ],
    # 3 drifting sprite facing/moving right.
    [
        {'dur': 2, 'parts': [(0, 0, 14, 12, -7, -12), (0, 0, 5, 5, 6, -14), (0, 0, 6, 4, -3, -16)], 'boxes': [], 'hits': []},
        {'dur': 2, 'parts': [(0, 0, 14, 12, -7, -12), (0, 0, 5, 5, 6, -14), (0, 0, 6, 4, -3, -2)], 'boxes': [], 'hits': []},
    ],
]

MENU_PNG_SIZE = (180, 120)


def sprites():
    sprite('/sprite/%s.sprite' % hexname(0x10000000), HUD)
    png('/png/%s.png' % hexname(0x10000001), *HUD_PNG_SIZE)
    sprite('/sprite/%s.sprite' % hexname(0x10000003), MENU)
    png('/png/%s.png' % hexname(0x10000002), *MENU_PNG_SIZE)


def main():
    art()
    sprites()
    music()


if __name__ == '__main__':
    main()
