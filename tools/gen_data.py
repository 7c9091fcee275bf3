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


def sprites():
    try:
        import sys; sys.path.insert(0, '/tmp/h')
        from hud import HUD, MENU, HUD_PNG_SIZE, MENU_PNG_SIZE
    except ImportError:
        box = [(20 + 0, 40 + 20 * i, 200, 18) for i in range(12)]
        HUD = [[{'dur': 1, 'parts': [], 'boxes': box}] * 4 for _ in range(12)]
        MENU = [[{'dur': 1, 'parts': [(0, 0, 120, 40, 0, -40)], 'boxes': [(10, -30, 100, 20)]}]] * 2 + \
               [[{'dur': 2, 'parts': [(0, 0, 10, 10, 0, 0)]}] * 3] * 2
        HUD_PNG_SIZE = MENU_PNG_SIZE = (120, 40)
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
