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
    marks = (0x14000000, 0x14000001, 0x14000003)  # cursors and scroll arrows stand out
    for ident, (w, h) in sizes.items():
        png('/png/%s.png' % hexname(ident), w, h, (230, 200, 80) if ident in marks else (30, 40, 90))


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


def texts():
    # '|' separates paragraphs; GameMenu wraps each to the text box.
    utf16_text('/help.date', '主选单：左右键或4、6选择，确认键、5或左软键执行；退出游戏时右软键取消。'
               '|继续游戏：上下键在三个存档中选择，确认键读取；没有存档的位置显示“无”。'
               '|地图上：方向键或2、4、6、8行走，确认键或5与面前的人物交谈、调查。在野外行走时可能遇到敌人。'
               '|地图上按左软键打开商店，可以买入和卖出物品；金钱不足或背包已满时不能买入。'
               '|地图上按右软键打开游戏菜单：上下键在状态、技能、背包、任务、系统之间切换，确认键打开，右软键返回。'
               '|背包中可以使用物品恢复生命和神值，用掉的物品数量减少。任务页显示当前任务的说明。'
               '|系统中可以存储进度、读取进度、开关声音和回到主选单。存档有三个位置，覆盖已有的存档前会先确认。'
               '|对话和提示出现时，按确认键继续。'
               '|战斗中：上下键选择攻、技、药、逃，确认键执行；左右键选择目标，右软键返回上一步。施放技能要消耗神值，逃跑可能失败。'
               '|战斗胜利后得到经验和金钱，有时还有物品；升级时可能学会新的技能。战斗失败则回到主选单。'
               '|游戏被中断后显示暂停，按中间键回到原来的画面。'
               '|帮助和关于：上下键翻动文字，右软键回到主选单。')
    utf16_text('/about.date', '这是一个在240x320屏幕手机上运行的角色扮演游戏（MIDP 2.0）。'
               '|画面是单色的占位图，音乐是无声的占位曲。')
    write('/stage.date', b'0')


# ---- game data: tables, scripts, maps, stages ----

def i32(*values):
    return struct.pack('<%di' % len(values), *values)


def dbs(table, rows):
    """A /dbs table: rows of int or str cells (a missing cell is -1), read by readScriptValue and
    readScriptString. A string cell holds its offset from D, where the text is a byte length and
    UTF-16LE, followed by a dropped 00 00."""
    cols = max(len(r) for r in rows)
    base = 12 + 4 * cols * len(rows)
    cells, texts = [], b''
    for row in rows:
        for c in range(cols):
            v = row[c] if c < len(row) else -1
            if isinstance(v, str):
                enc = v.encode('utf-16-le')
                cells.append(base + len(texts))
                texts += struct.pack('<H', len(enc) + 2) + enc + b'\0\0'
            else:
                cells.append(v)
    write('/dbs/%s.dbs' % hexname(table), struct.pack('<H', 0) + i32(0, len(rows), cols) + i32(*cells) + texts)


def block(items):
    """A size-prefixed block of strings or blobs: size, 4 skipped bytes, count, offsets, data."""
    offsets, data = [], b''
    for item in items:
        offsets.append(8 + 4 * len(items) + len(data))
        data += item
    body = i32(0, len(items)) + (i32(*offsets) if items else b'') + data
    return i32(len(body)) + body


def script(commands):
    """A script blob. A command is (id, args); an arg is an int literal, a str text, ('counter', n)
    for counters[n], ('var', n) for a local variable, or ('global', n) for the variable operand of
    commands 4, 7 and 17 naming counters[n]. A label 'name:' before a command marks its index; an
    arg '@name' is that index, as jump targets are."""
    labels, index = {}, 0
    for c in commands:
        if isinstance(c, str):
            labels[c.rstrip(':')] = index
        else:
            index += 1
    out = b'\0\0\0\0' + struct.pack('<H', index)
    for c in commands:
        if isinstance(c, str):
            continue
        ident, args = c
        out += struct.pack('<Hb', ident, len(args))
        for a in args:
            if isinstance(a, str) and a.startswith('@'):
                out += b'\x00' + i32(labels[a[1:]])
            elif isinstance(a, str):
                enc = a.encode('utf-16-le')
                out += b'\x03' + struct.pack('<H', len(enc)) + enc
            elif isinstance(a, tuple):
                out += bytes([{'var': 1, 'counter': 2, 'global': 0x80}[a[0]]]) + i32(a[1])
            else:
                out += b'\x00' + i32(a)
    return out


def pos(x, y):
    """A packed map position for commands 20, 21, 22 and 25."""
    return (y << 16) | x


# Ids. Sprite and picture table 9000000: column 0 png, column 1 sprite.
SPRITES = 0x09000000
GRASS, WALL, HERO, NPC, BANDIT, HERO_BATTLE, BANDIT_BATTLE, WOLF_BATTLE, EFFECT, MERCHANT, FLOOR = range(11)
HERO_ID = 100294
ITEMS = 0x0B000000
MONSTERS, MONSTER_STATS = 0x0C000000, 0x0D000000
QUESTS, SHOP, BACKGROUNDS = 0x19000000, 0x1B000000, 0x1A000000
STAGE1, STAGE2 = 0x12000002, 0x12000003
MAP1, MAP2 = 0x11000001, 0x11000002
MUSIC_MENU, MUSIC_VILLAGE, MUSIC_BATTLE, MUSIC_HILL, MUSIC_TITLE = 0xe000000, 0xe000001, 0xe000002, 0xe000003, 0xe000005
# Event types and classes of /metainfo.dat
INIT, SPAWN, KEY, TOUCH = 20, 7, 5, 3
PLAYER, DIRECTOR, PERSON, TRIGGER = 1, 10, 11, 12
# Property type codes (Actor.getValue); 16 and up are plain storage read by command 19.
TYPE, X, Y, SPRITE, FRAME, BOX_W, BOX_H, SCRIPT, SPAWN_SCRIPT = 0, 2, 3, 4, 5, 6, 7, 16, 17


def walker(frames_per_walk=2):
    """A map figure anchored at its feet: animations 0-3 stand and 4-7 walk (up, down, left,
    right), with a collision box and a wall hitbox."""
    stand = {'dur': 1, 'parts': [(0, 0, 16, 24, -8, -24)], 'boxes': [(-7, -12, 14, 12)], 'hits': [(-7, -8, 14, 8)]}
    step = {'dur': 2, 'parts': [(0, 0, 16, 22, -8, -22)], 'boxes': [(-7, -12, 14, 12)], 'hits': [(-7, -8, 14, 8)]}
    return [[stand]] * 4 + [[stand, step][:frames_per_walk]] * 4


def sprites_and_pictures():
    tile = [[{'dur': 1, 'parts': [(0, 0, 16, 16, 0, 0)]}]]
    fighter = [[{'dur': 2, 'parts': [(0, 0, 32, 40, -16, -40)]}, {'dur': 2, 'parts': [(0, 0, 32, 38, -16, -38)]}]]
    effect = [[{'dur': 1, 'parts': [(0, 0, 24, 24, -12, -36)]}, {'dur': 1, 'parts': [(0, 0, 32, 32, -16, -40)]},
               {'dur': 1, 'parts': [(0, 0, 40, 40, -20, -44)]}]]
    definitions = {0x0f000000: tile, 0x0f000002: walker(), 0x0f000005: fighter, 0x0f000008: effect}
    for ident, anims in definitions.items():
        sprite('/sprite/%s.sprite' % hexname(ident), anims)
    rows = [(GRASS, 0x0f000000, (16, 16), (60, 120, 50)), (WALL, 0x0f000000, (16, 16), (90, 90, 90)),
            (HERO, 0x0f000002, (16, 24), (200, 60, 40)), (NPC, 0x0f000002, (16, 24), (60, 80, 200)),
            (BANDIT, 0x0f000002, (16, 24), (120, 40, 120)), (HERO_BATTLE, 0x0f000005, (32, 40), (200, 60, 40)),
            (BANDIT_BATTLE, 0x0f000005, (32, 40), (120, 40, 120)), (WOLF_BATTLE, 0x0f000005, (32, 40), (150, 150, 150)),
            (EFFECT, 0x0f000008, (40, 40), (250, 220, 80)), (MERCHANT, 0x0f000002, (16, 24), (220, 180, 60)),
            (FLOOR, 0x0f000000, (16, 16), (140, 110, 70))]
    table = []
    for row, sprite_id, size, colour in rows:
        png('/png/%s.png' % hexname(0x0f000000 + 0x10 + row), size[0], size[1], colour)
        table.append([0x0f000000 + 0x10 + row, sprite_id])
    dbs(SPRITES, table)
    png('/png/%s.png' % hexname(0x0f000040), 240, 320, (40, 30, 30))
    dbs(BACKGROUNDS, [[0x0f000040]])


def tables():
    # Hero: level, exp to level 2 and per level, -, attack, defense, hp, mp (base, growth),
    # dodge and critical in hundredths of a percent (base, growth), -, -, name.
    dbs(0x0A000000, [[1, 20, 10, 0, 10, 3, 4, 2, 80, 20, 20, 5, 500, 0, 500, 0, 0, 0, '苏不鸣']])
    # Skills: title, level needed, 1 = hits every monster, power base and step, grade thresholds,
    # description, effect sprite (table 9000000, -1 none), y offset, MP cost base and step.
    dbs(0x13000000, [
        ['剑气', 1, 0, 12, 4, 3, 6, '以剑气伤敌一人。', SPRITES + EFFECT, 0, 6, 1],
        ['风卷', 2, 1, 8, 3, 3, 6, '狂风卷过，伤及全部敌人。', SPRITES + EFFECT, 0, 10, 2],
        ['雷击', 3, 0, 25, 5, 3, 6, '引雷击敌一人。', SPRITES + EFFECT, 0, 14, 2],
        ['火焰', 5, 1, 20, 5, 3, 6, '烈火焚烧全部敌人。', SPRITES + EFFECT, 0, 18, 3],
        ['天罡', 7, 0, 50, 8, 3, 6, '天罡正气，重创敌人。', SPRITES + EFFECT, 0, 24, 3],
    ])
    # Items: sort, type (0 usable, listed in the bag), name, text, stack cap, HP, MP, buy, sell.
    # Rows 0-7 are the battle drops.
    dbs(ITEMS, [
        [0, 0, '金疮药', '回复精30点。', 9, 30, 0, 20, 10],
        [1, 0, '回神丹', '回复神20点。', 9, 0, 20, 30, 15],
        [2, 0, '大还丹', '回复精80点。', 9, 80, 0, 60, 30],
        [3, 0, '清心散', '回复神50点。', 9, 0, 50, 70, 35],
        [4, 0, '灵芝', '回复精50点，神20点。', 9, 50, 20, 90, 45],
        [5, 0, '人参', '回复精120点。', 9, 120, 0, 120, 60],
        [6, 0, '雪莲', '回复神80点。', 9, 0, 80, 130, 65],
        [7, 0, '仙桃', '回复精神各100点。', 9, 100, 100, 200, 100],
    ])
    dbs(SHOP, [[ITEMS + 0], [ITEMS + 1], [ITEMS + 2], [ITEMS + 3]])
    dbs(QUESTS, [[0, '尚无任务。'], [1, '村长托付：到后山看看有什么动静。'], [2, '后山的野狼已经赶走，回村告诉村长。']])
    # Monsters: name, stat record, battle sprite. Stats: level, exp, gold, MP base and step,
    # 5-9 unused, attack, defense, HP (base, growth), extra defense (base, growth).
    dbs(MONSTERS, [['山贼', MONSTER_STATS + 0, SPRITES + BANDIT_BATTLE], ['野狼', MONSTER_STATS + 1, SPRITES + WOLF_BATTLE]])
    dbs(MONSTER_STATS, [[1, 12, 15, 0, 0, 0, 0, 0, 0, 0, 8, 1, 1, 0, 30, 5, 0, 0],
                        [1, 8, 10, 0, 0, 0, 0, 0, 0, 0, 6, 1, 0, 0, 20, 5, 1, 0]])


def cmpx(ident, cols, rows, walls):
    """A map: layers 't' (grass 0, wall 1, floor 2), 'a' (collision: 'd' walls) and an empty 'c'
    entity layer, 16-pixel cells, one tile set per terrain."""
    tiles = bytearray(cols * rows)
    collision = bytearray([0xff] * (cols * rows))
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1) or (c, r) in walls:
                tiles[r * cols + c] = 1
                collision[r * cols + c] = ord('d')
    sets = [SPRITES + GRASS, SPRITES + WALL, SPRITES + FLOOR]
    head = b'\0\0\0\0' + struct.pack('<H', 0) + struct.pack('<HH4xHbb8x', cols, rows, 3, 16, 16)
    head += struct.pack('<b', len(sets)) + i32(*sets) + struct.pack('<b', 0)
    start = len(head) + 3 * 8
    layers = struct.pack('<cbbbHH', b't', 0, 1, 0, start, len(tiles))
    layers += struct.pack('<cbbbHH', b'a', 0, 1, 0, start + len(tiles), len(collision))
    layers += struct.pack('<cbbbHH', b'c', 2, 5, 2, start + 2 * len(tiles), 0)
    write('/cmpx/%s.cmpx' % hexname(ident), head + layers + bytes(tiles) + bytes(collision))


def metainfo(blobs):
    """Event types, then the classes: (id, flags, own property codes, inherited codes and values,
    actions as (event, blob))."""
    records = []
    for event in (INIT, SPAWN, KEY, TOUCH):
        records.append((event, 0, [], [(-1, 0)], []))
    records += [
        # the hero: sprite, persistent, drawn
        (PLAYER, 0x13, [X, Y], [(TYPE, HERO_ID), (SPRITE, SPRITES + HERO), (FRAME, 1)], []),
        # a stage's director: runs the stage scripts named by its properties at init and spawn
        (DIRECTOR, 0, [TYPE, SCRIPT, SPAWN_SCRIPT], [], [(INIT, 0), (SPAWN, 1)]),
        # a person: sprite, blocking, drawn, rigid; fire while facing runs its stage script
        (PERSON, 0x39, [X, Y, TYPE, SPRITE, FRAME, SCRIPT], [], [(KEY, 2)]),
        # an invisible trigger box: touching it runs its stage script
        (TRIGGER, 0, [X, Y, TYPE, BOX_W, BOX_H, SCRIPT], [], [(TOUCH, 2)]),
    ]
    out = b'\0' * 9 + i32(len(records))
    for ident, flags, own, inherited, actions in records:
        codes = own + [code for code, _ in inherited]
        out += i32(ident) + bytes([flags]) + i32(-1) + struct.pack('<bb', len(codes), len(own))
        out += bytes(len(codes)) + i32(*codes) + i32(*([0] * len(own))) + i32(*[v for _, v in inherited])
        out += struct.pack('<b', len(actions))
        for event, blob in actions:
            out += i32(event, blob)
    write('/metainfo.dat', out + block([]) + block(blobs))


def stgx(ident, title, map_id, actors, blobs):
    """A stage: title, map and actors (class, own property values), with its script blobs."""
    enc = title.encode('utf-16-le')
    out = b'\0' * 6 + i32(len(enc)) + enc + i32(map_id, 0) + i32(len(actors))
    for cls, values in actors:
        out += i32(cls, *values) + b'\0'
    write('/stgx/%s.stgx' % hexname(ident), out + block([]) + block(blobs))


def game():
    sprites_and_pictures()
    tables()
    # /metainfo.dat blobs: each runs the stage script named by a property of the actor that
    # started it (-1), through command 19.
    metainfo([script([(19, [-1, 1]), (9, [])]), script([(19, [-1, 2]), (9, [])]), script([(19, [-1, 5]), (9, [])])])
    cmpx(MAP1, 20, 25, {(c, 10) for c in range(1, 8)} | {(12, r) for r in range(14, 24)})
    cmpx(MAP2, 20, 25, {(c, 12) for c in range(6, 14)})
    hero = (PLAYER, [88, 100])
    stgx(STAGE1, '青石村', MAP1, [
        (DIRECTOR, [900, 0, -1]),
        hero,
        (PERSON, [120, 72, 901, SPRITES + NPC, 1, 1]),
        (PERSON, [248, 72, 902, SPRITES + BANDIT, 1, 2]),
        (PERSON, [56, 232, 903, SPRITES + MERCHANT, 3, 3]),
        (TRIGGER, [160, 176, 904, 16, 16, 4]),
        (TRIGGER, [288, 368, 905, 16, 16, 5]),
    ], stage1_scripts())
    stgx(STAGE2, '后山', MAP2, [
        (DIRECTOR, [910, 0, -1]),
        (TRIGGER, [32, 368, 911, 16, 16, 1]),
    ], stage2_scripts())
    write('/csc/%s.csc' % hexname(0x15000001), script([(42, []), (31, []), (34, [])]))
    for ident in (MUSIC_VILLAGE, MUSIC_HILL):
        midi('/mid/%s.mid' % hexname(ident))


def stage1_scripts():
    return [
        # 0 init: the camera follows the hero, the menu keys open, the village music plays
        script([(24, [0]), (54, [1]), (47, [MUSIC_VILLAGE]), (9, [])]),
        # 1 the elder
        script([
            (6, [0, 1, '@first']),
            (7, [('global', 2), 1, 1]),
            (4, [('global', 2), 4, 2, '@again']),
            (28, [0, 0, '药你先拿着用吧。']),
            (3, ['@end']),
            'again:',
            (28, [0, 0, '药若是用不上，就还给我吧。']),
            (41, [ITEMS + 0, 1]),
            (8, [0, 0]),
            (7, [('global', 2), 0, 0]),
            (3, ['@end']),
            'first:',
            (27, ['村长', '后山近来不太平，你去看看吧。']),
            (28, [0, 0, '这包药你带上。']),
            (40, [ITEMS + 0, 1]),
            (8, [0, 1]),
            (35, [0xffffff, 4, 2]),
            (10, [3]),
            (53, [4]),
            (25, [pos(200, 100), 4]),
            (22, [901, pos(120, 56)]),
            (24, [0]),
            (47, [MUSIC_VILLAGE]),
            (36, [QUESTS + 1]),
            'end:',
            (9, []),
        ]),
        # 2 the bandit: a battle, then a branch on how it ended
        script([
            (30, []), (49, [BACKGROUNDS + 0]), (43, [MONSTERS + 0]), (43, [MONSTERS + 1]), (31, []),
            (4, [('global', 20), 0, 0, '@lost']),
            (28, [0, 0, '山贼：好汉饶命！']),
            (9, []),
            'lost:',
            (28, [0, 0, '山贼：哈哈，再来啊！']),
            (9, []),
        ]),
        # 3 the merchant opens the shop
        script([(28, [0, 0, '客官要买点什么？']), (39, [])]),
        # 4 a signpost touched
        script([(28, [0, 0, '路牌：北面是村长家，东南通往后山。'])]),
        # 5 the way to the hill
        script([(20, [STAGE2, pos(40, 340), 0])]),
    ]


def stage2_scripts():
    return [
        # 0 init: camera, menu keys, the hill music and its wolves for random encounters
        script([(24, [0]), (54, [1]), (47, [MUSIC_HILL]), (44, [MONSTERS + 1]), (44, [MONSTERS + 0]), (9, [])]),
        # 1 the way back to the village
        script([(20, [STAGE1, pos(288, 340), 0])]),
    ]


def main():
    art()
    sprites()
    music()
    texts()
    game()


if __name__ == '__main__':
    main()
