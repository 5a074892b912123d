#!/usr/bin/env python3
"""Writes the game's data files into this folder, which the JAR packs at its root.

    python3 src/main/resources/make_data.py

Each format is the one that GameCanvas's readers expect. Every image is a blank placeholder and
each glyph of the fonts is one plain block. Multi-byte fields are big-endian, except the text
table headers and the script operands, which are little-endian.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def packed(entries):
    """A packed file: 3 unread bytes, then one offset per entry plus the end offset, counted from
    byte 3 (so the first offset is the table's own size), then the entries."""
    offsets = [4 * (len(entries) + 1)]
    for entry in entries:
        offsets.append(offsets[-1] + len(entry))
    return bytes(3) + struct.pack(">%di" % len(offsets), *offsets) + b"".join(entries)


def png(width, height, pixel):
    """An RGBA PNG; pixel(x, y) gives the colour as 0xRRGGBBAA."""
    rows = b"".join(b"\0" + b"".join(struct.pack(">I", pixel(x, y)) for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        crc = zlib.crc32(kind + data)
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", crc)
    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)  # 8-bit RGBA
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def solid(width, height, colour):
    return png(width, height, lambda x, y: colour)


CLEAR, GREY, DARK = 0x00000000, 0xC0C0C0FF, 0x404040FF


# ---------------------------------------------------------------------------------------------
# Texts: /t.bin entry 0 = language table, entry 1 = texts shown before a language is chosen,
# entry 2 + L = the texts of language L. Symbol names are used by the scripts below.

LANGUAGES = [("EN", "English"), ("DE", "Deutsch")]
LANGUAGE_TITLE = "Language / Sprache"

TEXTS = [  # id, symbol, English, German
    (0, "MAIN_MENU", "Main menu", "Hauptmenü"),
    (1, "NEW_GAME", "New game", "Neues Spiel"),
    (2, "CONTINUE", "Continue", "Fortsetzen"),
    (3, "OPTIONS", "Options", "Optionen"),
    (4, "ACHIEVEMENTS", "Achievements", "Erfolge"),
    (5, "STATISTICS", "Statistics", "Statistik"),
    (6, "ENTER_CODE", "Enter a code", "Code eingeben"),
    (7, "HELP", "Help", "Hilfe"),
    (8, "ABOUT", "About", "Info"),
    (9, "MORE_GAMES", "More games", "Mehr Spiele"),
    (10, "EXIT", "Exit", "Beenden"),
    (11, "SOUND", "Sound effects", "Soundeffekte"),
    (12, "MUSIC", "Music", "Musik"),
    (13, "VIBRATION", "Vibration", "Vibration"),
    (14, "LANGUAGE", "Language", "Sprache"),
    (15, "FAST_BATTLES", "Fast battles", "Schnelle Kämpfe"),
    (16, "HP_BARS", "HP bars", "LP-Balken"),
    (17, "BACK", "Back", "Zurück"),
    (18, "CODE_OK", "The code is accepted.", "Der Code wurde angenommen."),
    (19, "CODE_BAD", "This code is not valid.", "Dieser Code ist ungültig."),
    # help: two pages (~), a coloured word (::RRGGBB .. ::FF00FF), placeholders that the help
    # script fills (:1: the name of the statistics, :0: the page count, in text 26 that it appends)
    (20, "HELP_TEXT", "Keys 2 and 8 or up and down choose.\\5 or the left soft key selects."
                      "~The right soft key goes back.\\In the rooms the ::40C0FFarrow keys::FF00FF "
                      "walk.\\Play time and battles are under :1:.",
                      "Tasten 2 und 8 oder hoch und runter wählen.\\5 oder die linke Softtaste "
                      "bestätigt.~Die rechte Softtaste geht zurück.\\In den Räumen gehen die "
                      "::40C0FFPfeiltasten::FF00FF.\\Spielzeit und Kämpfe stehen unter :1:."),
    (21, "HELP_MORE", "Read more?", "Weiterlesen?"),
    (22, "HELP_TEXT2", "Sound, music and vibration can be switched in the options.",
                       "Sound, Musik und Vibration lassen sich in den Optionen schalten."),
    (23, "CAPTION", "Someone waits in this room.", "Jemand wartet in diesem Raum."),
    (24, "TALK_TITLE", "Stranger", "Fremder"),
    (25, "TALK_TEXT", "Welcome! You came through :0: rooms.~Take the ::E04040red::FF00FF door "
                      "next time.", "Willkommen! Du kamst durch :0: Räume.~Nimm das nächste Mal "
                      "die ::E04040rote::FF00FF Tür."),
    (26, "HELP_PAGES", "\\This help has :0: pages.", "\\Diese Hilfe hat :0: Seiten."),
    (60, "ENEMY_NAME", "Shadow", "Schatten"),
    (61, "VICTORY", "Victory", "Sieg"),
    (62, "VICTORY_TEXT", "The shadow is gone.", "Der Schatten ist fort."),
    (63, "GAME_OVER", "Game over", "Spielende"),
    (64, "GAME_OVER_TEXT", "Member 1 has fallen. The journey ends here.",
                           "Mitglied 1 ist gefallen. Die Reise endet hier."),
    (65, "THE_END", "The end", "Ende"),
    (66, "END_TEXT", "You came through the rooms and won the fight.~Thank you for playing!",
                     "Du kamst durch die Räume und gewannst den Kampf.~Danke fürs Spielen!"),
    # texts that the engine itself asks for
    (80, "", "4 and 6 turn, 5 chooses", "4 und 6 drehen, 5 wählt"),  # area choice (builtin 199)
    (81, "", ":0: has fallen.", ":0: ist gefallen."),  # a party member is down
    (82, "", ":0: is defeated.", ":0: ist besiegt."),  # an enemy is down
    (95, "", "Defence", "Abwehr"),
    (96, "", "Attack", "Angriff"),
    (97, "", "Range", "Reichweite"),
    (98, "", "Next level", "Nächste Stufe"),
    (99, "", "HP", "LP"),
    (100, "", "Level", "Stufe"),
    (101, "", "XP", "EP"),
    (104, "", "Cancel", "Abbrechen"),  # right soft key of the code editor
    (105, "CODE_CHARS", "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"),
    (140, "", "No", "Nein"),  # yes/no dialog default labels
    (141, "", "OK", "OK"),  # left soft key of the code editor
    (144, "", "Please hold the phone upright.", "Bitte das Handy aufrecht halten."),
    (148, "", "Menu", "Menü"),  # soft key label
    (149, "ABOUT_TEXT", "A phone game for MIDP 2.0.\\Version :0:\\:1:",
                        "Ein Handyspiel für MIDP 2.0.\\Version :0:\\:1:"),  # :0: version, :1: site
    (151, "", "Yes", "Ja"),
    (167, "", "Member 1", "Mitglied 1"),
    (168, "", "Member 2", "Mitglied 2"),
    (169, "", "Member 3", "Mitglied 3"),
    (170, "", "Member 4", "Mitglied 4"),
    (171, "", "M1::FF00FF", "M1::FF00FF"),  # the battle's party panel: name tags, one colour run
    (172, "", "M2::FF00FF", "M2::FF00FF"),
    (173, "", "M3::FF00FF", "M3::FF00FF"),
    (174, "", "M4::FF00FF", "M4::FF00FF"),
    (355, "", "Progress", "Fortschritt"),
    (356, "", "End of the list.", "Ende der Liste."),
    (357, "", "Battles", "Kämpfe"),
    (358, "", "Play time", "Spielzeit"),
    (359, "", "Victories", "Siege"),
]
TEXTS += [  # the pause menu
    (50, "PAUSE", "Pause", "Pause"),
    (51, "RESUME", "Resume", "Weiter"),
    (52, "SAVE", "Save", "Speichern"),
    (53, "QUIT", "Quit to title", "Zum Titel"),
    (54, "SAVED", "The game is saved.", "Das Spiel ist gespeichert."),
    (55, "ACHIEVED", "Achievement", "Erfolg"),
]
ACHIEVEMENT_BASE, ACHIEVEMENT_COUNT = 30, 20  # texts 30..49, ids 0, 2, .. 38 for builtin 2
TEXTS += [(ACHIEVEMENT_BASE + i, "", "Achievement %d" % (i + 1), "Erfolg %d" % (i + 1))
          for i in range(ACHIEVEMENT_COUNT)]


def text_table(strings):
    """count, longest length, one identity range (bytes 0..254 are Latin-1), 2 unread bytes,
    0 skipped entries; then each string ends with 0xFF."""
    data = [s.encode("latin-1") for s in strings]
    assert not any(0xFF in d for d in data)
    head = struct.pack("<HHBBBHBBH", len(data), max(map(len, data)), 1, 0, 255, 0, 0, 0, 0)
    return head + b"".join(d + b"\xff" for d in data)


def language_texts(column):
    strings = [""] * (max(t[0] for t in TEXTS) + 1)
    for t in TEXTS:
        strings[t[0]] = t[column]
    return text_table(strings)


# rows: language count, unused, language codes, where the subtitles are, s.bin entry per language
LANGUAGE_TABLE = ([str(len(LANGUAGES)), ""] + [code for code, name in LANGUAGES] + ["/s.bin"]
                  + ["2"] * len(LANGUAGES))
T_BIN = packed([text_table(LANGUAGE_TABLE),
                text_table([name for code, name in LANGUAGES] + [LANGUAGE_TITLE])]
               + [language_texts(2 + i) for i in range(len(LANGUAGES))])


# ---------------------------------------------------------------------------------------------
# Fonts: per font a glyph sheet (PNG) and a glyph table. One key char per glyph. Each glyph is
# one plain block, given as a background rectangle that drawText fills in the font colour, so that
# text shows where it stands and in its colour (selected, disabled); the sheet is an empty 1x1
# image that no glyph takes pixels from.

SOFT_KEY_SIGNS = "\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac[]"  # arrows, check mark, soft keys
CHARS = sorted(set("".join(t[2] + t[3] for t in TEXTS) + "".join(LANGUAGE_TABLE)
                   + "".join(name for code, name in LANGUAGES) + LANGUAGE_TITLE
                   + "0123456789:/" + SOFT_KEY_SIGNS) - set(" \\~_|"))


NARROW = ".,:;!'il"  # glyphs that advance by half a cell


def glyph_box(c, cw, ch):
    """x, y, width, height of the block in the cell: lower case shorter, punctuation narrow"""
    if c in ".,":
        return 1, ch - 3, 2, 2
    if c in ":;!'l":
        return 1, 1, 2, ch - 2
    if c == "i":
        return 1, 3, 2, ch - 3
    if c.islower():
        return 0, 3, cw - 1, ch - 3
    return 0, 1, cw - 1, ch - 1


def advance(c, cw):
    """The font is proportional, as GameCanvas.24 fastWrapText expects: it scans a line for at
    most width / width of 'i' characters, so with 'i' as wide as every glyph it could not see
    past the line's end to the space where the line breaks, and cut the word there."""
    return cw // 2 if c in NARROW else cw


def font(cw, ch, leading):
    sheet = png(1, 1, lambda x, y: CLEAR)
    # glyph count, flags (1: one key char per glyph, 2: rectangles), space advance << 8 | gap,
    # line height << 8 | leading
    table = struct.pack(">hBhh", len(CHARS), 3, cw << 8, (ch + leading) << 8 | leading)
    for c in CHARS:
        x, y, w, h = glyph_box(c, cw, ch)
        # key char, one rectangle (x << 24 | y << 16 | w << 8 | h), place in the sheet (none),
        # place in the cell (x, y, advance, height)
        table += struct.pack(">HBIII", ord(c), 1, x << 24 | y << 16 | w << 8 | h, 0,
                             advance(c, cw) << 8 | ch)
    return [sheet, table]


FONTS_BIN = packed(font(6, 13, 2) + font(5, 7, 1))  # 0: menus, 1: labels


# ---------------------------------------------------------------------------------------------
# Image banks. w.bin: loading bar full/empty cell, splash. s.bin: title logo, title, subtitle.
# m2.bin: language marks of value items (one 10x10 frame per language, -1 first), menu frame
# (3x3 tiles of 6 px per style, styles 0 and 1), banners under the title.

def frame_pixel(x, y):
    tx, ty = x % 18, y % 18  # each style is a 3x3 block of 6 px tiles: light border, dark inside
    border = tx == 0 or ty == 0 or tx == 17 or ty == 17
    # The inside is translucent: the menu paints the selected row's frame over the list's frame,
    # and the two layers make the row darker.
    return GREY if border else (0x203060A0 if y < 18 else 0x602020FF)


W_BIN = packed([solid(8, 8, 0xE0A000FF), solid(8, 8, DARK), solid(120, 80, DARK)])
S_BIN = packed([solid(160, 48, 0x803020FF), solid(200, 40, 0x204080FF), solid(120, 12, GREY)])
M2_BIN = packed([png(30, 10, lambda x, y: [GREY, 0x2040C0FF, 0xE0C000FF][x // 10]),
                 png(18, 36, frame_pixel), solid(8, 8, 0x306030FF), solid(8, 8, 0x204020FF)])


# ---------------------------------------------------------------------------------------------
# Sprites, objects and rooms. Anim n draws cell n of bank 0, one part, looping; the player,
# the block and the story object are plain coloured blocks. The anim bank file holds the
# bank-per-anim table, then an image and a cell table per bank (banks 0..5).

TILE = 24
PLAYER, BLOCK, FIGURE, MARK = 0, 1, 2, 3  # anims, cells and walk sets
CELLS = [(0, 0, 16, 20, 0x2060F0FF),  # x, y, w, h in the bank image, colour: the player, blue
         (16, 0, 24, 24, 0xC07020FF),  # the block, brown
         (40, 0, 16, 24, 0xE020C0FF),  # the story object, magenta
         (56, 0, 8, 8, 0xFFFF00FF),  # the mark over an object that the player can push, yellow
         # battle: a party member standing, down, striking and cheering (teal), an enemy standing
         # and down (red), the marker over a fallen member (47), the cursor under the unit that
         # acts (68), the cursor over the chosen unit (69) and the area mark (70)
         (64, 0, 16, 24, 0x20A0A0FF), (80, 16, 24, 8, 0x808080FF), (104, 0, 16, 24, 0x80F0F0FF),
         (120, 0, 16, 24, 0xF0F060FF), (136, 4, 24, 20, 0xD02020FF), (160, 16, 24, 8, 0x602020FF),
         (184, 14, 8, 10, 0xB0B0B0FF), (192, 20, 20, 4, 0xFFFFFFFF), (212, 16, 8, 8, 0xFFE000FF),
         (220, 16, 8, 8, 0xFF8000FF)]
HERO, HERO_DOWN, HERO_STRIKE, HERO_CHEER, ENEMY, ENEMY_DOWN = 4, 5, 6, 7, 8, 9  # anims and cells
ANIM_CELLS = {n: n for n in range(10)}  # anim -> cell; the engine's battle anims:
ANIM_CELLS.update({47: 10, 68: 11, 69: 12, 70: 13})


def anim(cell, width, height):
    """1 part with 1 row: duration 100, the cell, drawn with its bottom centre on the position."""
    return (struct.pack(">Bhbbbbb", 1, 1, -1, 0, 0, 1, 1)  # parts, step, loops, order,
            + struct.pack(">hhhhh", 100, cell, -(width // 2), -height, 0))  # keys, flags, rows


def bank_pixel(x, y):
    for cx, cy, w, h, colour in CELLS:
        if cx <= x < cx + w and cy <= y < cy + h:
            border = x in (cx, cx + w - 1) or y in (cy, cy + h - 1)
            return 0x000000FF if border else colour
    return CLEAR


ANIMS_BIN = packed([anim(ANIM_CELLS[n], CELLS[ANIM_CELLS[n]][2], CELLS[ANIM_CELLS[n]][3])
                    if n in ANIM_CELLS else bytes([0, 0, 1, 0xFF, 0]) for n in range(373)])
BANK0 = [png(232, 24, bank_pixel),
         bytes([len(CELLS)]) + b"".join(struct.pack(">4h", *c[:4]) for c in CELLS)]
ANIM_BANKS_BIN = packed([bytes(373)] + BANK0 + [b""] * 10)


def short_table(rows):
    """A u16 count, then per row a u16 count and the row's shorts."""
    return struct.pack(">H", len(rows)) + b"".join(
        struct.pack(">H%dh" % len(r), len(r), *r) for r in rows)


# walk sets: [direction 0..3][action] -> anim; actions 0 stand, 3 push, 4 pull, 7 walk. In a
# battle: 0 stand, 3 strike, 5 down, 6 cheer (the battle shows field 5 up to 9). Walk set 6 is the
# shadow in room 1 that starts the battle.
WALK_SETS = [[a] * 8 for a in range(4)] + [
    [HERO, HERO, HERO, HERO_STRIKE, HERO, HERO_DOWN, HERO_CHEER, HERO, HERO, HERO],
    [ENEMY, ENEMY, ENEMY, ENEMY, ENEMY, ENEMY_DOWN, ENEMY, ENEMY, ENEMY, ENEMY], [ENEMY] * 8]
HERO_WALK, ENEMY_WALK, SHADOW_WALK = 4, 5, 6
WALK_ANIMATIONS_BIN = struct.pack(">H", len(WALK_SETS)) + b"".join(short_table([w] * 4)
                                                                   for w in WALK_SETS)


def template(walk_set, link=-1, flags13=0):
    """21 fields: 0 index, 1 room, 2 flags, 3 walk set (-1: no sprite, the box comes from the
    object record), 4 facing, 5 action, 7 link index (>= 0: touching it runs script 18 with the
    index in local 4), 9..12 box, 13 flags (8: an actor that starts links, 1 and 2: pushable
    sideways and up/down)."""
    t = [0] * 21
    t[3], t[7], t[13] = walk_set, link, flags13
    t[4] = 2  # facing down
    return t


def unit(walk_set, name, level):
    """A battle unit. Field 0 (the template) less 13 is its class in stats.bin; 2: 0x200 keeps
    fields 9..12, which a battle uses: 6 name (a text), 7..9 place on the battlefield, 10 defence,
    11 and 12 hit points and their maximum, 13 level, 15 attack, 16 range, 17 experience for the
    next level, 18 and 19 experience; builtin 198 sets them from stats.bin."""
    t = template(walk_set)
    t[2], t[4], t[6], t[13] = 0x200, 3, name, level
    return t


T_PLAYER, T_BLOCK, T_EXIT, T_FIGURE, T_MARK = 0, 1, 2, 3, 41  # update2 shows template 41
T_SHADOW, T_MEMBER, T_HERO, T_ENEMY = 4, 5, 13, 14  # the shadow in room 1; a party member with no
# sprite (builtin 72 sets field 13 of sprites 0-3); the units: classes 0 and 1
LINK_EXIT, LINK_FIGURE, LINK_FIGHT = 1, 2, 3
ENEMY_NAME = 60  # a text
TEMPLATES = {T_PLAYER: template(PLAYER, flags13=8), T_BLOCK: template(BLOCK, flags13=3),
             T_EXIT: template(-1, LINK_EXIT), T_FIGURE: template(FIGURE, LINK_FIGURE),
             T_MARK: template(MARK), T_MEMBER: template(-1),
             T_SHADOW: template(SHADOW_WALK, LINK_FIGHT),
             T_HERO: unit(HERO_WALK, 0, 1), T_ENEMY: unit(ENEMY_WALK, ENEMY_NAME, 1)}
OBJECT_TEMPLATES_BIN = short_table([TEMPLATES.get(n, []) for n in range(max(TEMPLATES) + 1)])


def obj(room, tmpl, x, y, w=-1, h=-1):
    """room, template, x, y, box width and height (used without a walk set)"""
    return [room, tmpl, x, y, w, h]


# Room 0 is 14 x 16 tiles, more than a screen, so the camera follows; its exit is a door tile in
# the right wall. Room 1 is 10 x 24, with the story object half-way down: the camera follows the
# player and looks ahead where it faces; the scene then centres the object, so the camera moves
# (a tile up when the player comes from above, three tiles down when it comes from below).
ROOM0, ROOM1 = 0, 1
FLOOR, WALL, DOOR = 0, 1, 2  # tile ids: tiles.bin strip x = 24 * id; attribute 0 blocks
EXIT_COL, EXIT_ROW = 13, 12
OBJECTS_BIN = short_table([obj(ROOM0, T_BLOCK, 5 * TILE + 12, 6 * TILE + 23),
                           obj(ROOM0, T_EXIT, EXIT_COL * TILE, EXIT_ROW * TILE, TILE, TILE),
                           obj(ROOM1, T_SHADOW, 1 * TILE + 12, 9 * TILE + 23)])
# The party: four members, in no room (27), so they are sprites 0..3, which the party view shows;
# field 6 is each one's name. Member 1 fights.
PARTY_ROOM, PARTY_NAME = 27, 167
PERSOBJS_BIN = short_table([obj(PARTY_ROOM, T_HERO, 0, 0) + [6, PARTY_NAME + i] for i in range(4)]
                           + [obj(ROOM1, T_FIGURE, 6 * TILE + 12, 12 * TILE + 23)])


def room(cols, rows, doors=()):
    cells = b""
    for r in range(rows):
        for c in range(cols):
            tile = DOOR if (c, r) in doors else WALL if c in (0, cols - 1) or r in (0, rows - 1) \
                else FLOOR
            cells += bytes([tile + 1, 0, 0])  # layers 0, 1, 2: tile table slot + 1, 0 empty
    return struct.pack(">HHH3H", cols, rows, 3, FLOOR, WALL, DOOR) + cells


MAPS_BIN = packed([room(14, 16, [(EXIT_COL, EXIT_ROW)]), room(10, 24)])
# entry 0: attribute per tile id (0 blocks); then images of 7 tiles in a row each
TILES_BIN = packed([bytes([1, 0, 1]), png(7 * TILE, TILE, lambda x, y: [
    0x70A070FF if (x % TILE) and (y % TILE) else 0x608060FF,  # floor: green, grid lines
    0x505050FF if (x % 12) and (y % 12) else 0x303030FF,  # wall: dark grey bricks
    0xE0E040FF, CLEAR, CLEAR, CLEAR, CLEAR][x // TILE])])  # door: yellow


# ---------------------------------------------------------------------------------------------
# Battles. /stats.bin: entries 0..5 are tables by level, 6 the growth of each class in percent
# (five bytes a class: hit points, experience, attack, range, defence); builtin 198 applies them.
# /b.bin: the battlefield's images, entries named by globals 33..36 (ground strip, sky strip,
# cloud frames 8 px wide, horizon), blank placeholders.

LEVELS = 10
STATS = [[0] + [10 + 2 * n for n in range(LEVELS - 1)],  # attack (field 15)
         [0] + [4 + n for n in range(LEVELS - 1)],  # defence (field 10)
         [0] + [40 + 8 * n for n in range(LEVELS - 1)],  # hit points (fields 11, 12)
         [0, 0] + [10 * n * n for n in range(1, LEVELS - 1)],  # experience of each level
         [0] + [5 + n for n in range(LEVELS - 1)],  # experience a defeat gives (field 19)
         [0] + [1] * (LEVELS - 1)]  # range (field 16)
GROWTH = [100, 100, 100, 100, 100,  # class 0: the party
          60, 100, 80, 100, 50]  # class 1: the shadow: 24 hit points, attack 8
STATS_BIN = packed([struct.pack(">H%dh" % len(t), len(t), *t) for t in STATS]
                   + [struct.pack(">H", len(GROWTH)) + bytes(GROWTH)])
B_BIN = packed([solid(16, 6, 0x305030FF), solid(16, 6, 0x6080C0FF), solid(16, 8, 0xE0E0E8FF),
                solid(32, 12, 0x404060FF)])

# ---------------------------------------------------------------------------------------------
# Sounds: packed Standard MIDI Files (format 0, one track, 96 ticks a beat, default tempo 120).
# /sfx.bin entry n is sound n (one note, half a second), /m.bin entry k is sound 44 + k (two notes
# that repeat while the music plays). GameCanvas's sound table marks them all audio/midi.

def midi(*notes):
    """A Standard MIDI File playing the notes one after another, each a beat long."""
    track = b"".join(bytes([0, 0x90, n, 100, 96, 0x80, n, 0]) for n in notes) + b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


SFX_BIN = packed([midi(60 + n % 24) for n in range(44)])
M_BIN = packed([midi(48 + k, 55 + k) for k in range(9)])


# ---------------------------------------------------------------------------------------------
# Script builtins. Spec of every builtin that GameCanvas.18 executeOp handles: "number:arguments"
# and "r" when it pushes a result. Arguments are the highest args[] index that the case reads,
# plus one; "r" when the case sets its result. Numbers without a case pop nothing.

SPECS = """
0:3 1:0r 2:1r 4:0r 6:0 7:1r 8:3 9:2r 10:3r 11:2 12:2 13:2 14:2 15:2 16:2 17:2r 18:3 20:2r 22:1
23:1r 24:1r 26:4r 27:2r 34:1 35:2 37:2 38:2 41:4 42:3 43:4r 44:3r 45:0 46:0 47:0r 48:1 49:0r 50:0r
51:0 52:1 53:0r 54:0 55:1 56:1 57:1 59:4 60:6 62:5 63:1r 66:2 68:1r 69:1 70:1 71:0r 72:0 73:0
74:0r 75:0 76:1 77:3 78:2 79:1 80:0 81:0 82:1 83:2 85:1 86:3 87:0 88:0 89:0 90:0r 93:0 94:0 95:0
96:0r 99:0 100:0 101:0 102:0r 103:3 104:3 105:1r 106:1 107:0r 109:2 110:0 111:1 112:2 113:2 114:3
115:3 116:1r 117:1 118:1 119:0r 120:4 121:0 122:0r 123:1 124:1r 125:1r 126:1 127:1 128:0 129:0r
130:0r 131:0r 132:2 133:1 134:1 135:0 136:1r 137:3r 138:3r 139:3r 140:2 141:1r 142:1 143:2 144:1r
145:1 146:0 147:1 148:1r 149:2 150:5r 151:0 152:0 153:4r 154:1 155:2r 156:3 157:4 158:0 159:2
160:8 161:6 162:1 163:0 164:2r 165:0r 166:2r 167:1r 168:2 169:2 170:1 171:7 172:5 173:2 174:0
175:0 176:3 177:0r 178:3r 179:4r 180:3r 181:2 182:7 183:5 184:3 186:1r 187:2r 188:2 189:3r 190:3
191:1r 192:1r 193:2r 194:0 195:1r 196:2 197:2 198:1 199:2r 200:2r 201:0 202:4 203:2r
"""
SPEC = {int(n): (int(a.rstrip("r")), a.endswith("r"))
        for n, a in (item.split(":") for item in SPECS.split())}
FUNCTIONS_BIN = struct.pack(">H", max(SPEC) + 1) + bytes(
    SPEC[n][0] | 0x80 * SPEC[n][1] if n in SPEC else 0 for n in range(max(SPEC) + 1))

BUILTINS = {  # the builtins that the scripts call, by name
    "isAchieved": 2, "wait": 27, "messageBox": 41, "message": 42, "yesNo": 43, "inputText": 44,
    "showScreen": 48, "languageCount": 50, "loadLanguages": 51, "setLanguage": 52,
    "currentLanguage": 53, "loadLanguageNames": 54, "initMenu": 55, "setTitle": 57, "addItem": 59,
    "addToggle": 60, "addValue": 62, "runMenu": 63, "enableItem": 66, "checkCode": 71,
    "applyCode": 72, "saveStats": 73, "hasStats": 74, "composeStats": 75, "loadGame": 89,
    "compose": 34, "append": 35, "fillNumber": 37, "fillText": 38,  # text -2 and its placeholders
    "hasSave": 90, "newGame": 93, "exit": 94, "openMoreGames": 95, "hasMoreGames": 96,
    "saveSettings": 100, "hasSettings": 102, "yield": 110,
    "startCredits": 45, "stopCredits": 46, "creditsOver": 47,
    # rooms and story scenes
    "create": 7, "setField": 8, "setPos": 18, "caption": 76, "fillIn": 77, "showCaption": 78,
    "waitCaption": 81, "loadRoom": 126, "setRoom": 132, "clearContact": 140, "setPlayer": 142,
    "cameraTo": 149, "transition": 115, "sleep": 111,
}
BUILTINS.update(playSound=82, stopSound=83, vibrate=85, addTrigger=103)
BUILTINS.update(saveGame=86, event=0, nextAchievement=1)
BUILTINS.update(getField=9, saveStats=73, quitToTitle=101, transition=115, unitOf=186,
                addSlot=187, formation=188, placeUnit=189, changeHp=196, unitStats=198,
                chooseTarget=200)  # battles


# ---------------------------------------------------------------------------------------------
# Script assembler. A line is "label:", or an instruction with comma-separated arguments; ";"
# starts a comment. Values are numbers or symbols. Instructions:
#   push v, ..        push constants          pushvar n / popvar n     thread variable n
#   pushflag n / popflag n                    flag n (popflag switches what the flag is linked to)
#   drop, dup, add, sub, eq, inc              stack and arithmetic
#   jmp / jz / jnz L  jump (jz, jnz pop one)  jeq / jne / jge L        pop two, compare, jump
#   call L / ret      subroutine              case v, L                to L if variable 0 == v
#   a builtin name    pops its arguments and pushes its result, if any; arguments written after
#                     the name are pushed first and are its last arguments.
# Jumps take a byte offset, or a 4-byte one where the target is too far.

JUMPS = {"jmp": (0x0B, 0x0C), "call": (0x0D, 0x0E), "jnz": (0x10, 0x1F), "jz": (0x11, 0x20),
         "jeq": (0x2C, 0x2D), "jne": (0x2E, 0x2F), "jge": (0x36, 0x37)}
PLAIN = {"ret": b"\x0f", "drop": b"\x26\xff", "dup": b"\x2b", "add": b"\x00", "eq": b"\x06",
         "inc": b"\x3a", "sub": b"\x01", "div": b"\x22"}
SYMBOLS = {t[1]: t[0] for t in TEXTS if t[1]}
SYMBOLS.update(ACHIEVEMENT_BASE=ACHIEVEMENT_BASE, ACHIEVEMENT_COUNT=ACHIEVEMENT_COUNT,
               LANGUAGE_TITLE=len(LANGUAGES), FLAG_VIBRATION=0, FLAG_SOUND=2, FLAG_MUSIC=3,
               FLAG_FAST_BATTLES=8, FLAG_HP_BARS=9, STATE_SCREENS=8, STATE_ROOMS=6,
               PLAYER_ID=100, T_PLAYER=T_PLAYER, ROOM0=ROOM0, ROOM1=ROOM1, LINK_EXIT=LINK_EXIT,
               LINK_FIGURE=LINK_FIGURE, CENTRE=0x202, START_X=3 * TILE + 12, START_Y=3 * TILE + 23,
               ROOM1_X=1 * TILE + 12, ROOM1_Y=5 * TILE + 23, CURTAIN=3, OPEN=0, CLOSE=1,
               PARTY=101, T_MEMBER=T_MEMBER, STATE_CREDITS=5)


def value(word):
    return SYMBOLS[word] if word in SYMBOLS else int(word)


def push(v):
    if v == 0:
        return b"\x2a"
    if v == 1:
        return b"\x38"
    if v == -1:
        return b"\x39"
    if 2 <= v <= 35:
        return bytes([0x40 + v])
    if -128 <= v < 128:
        return struct.pack("<Bb", 0x23, v)
    return struct.pack("<Bh", 0x13, v)


def builtin(name, args):
    n = BUILTINS[name]
    assert len(args) <= SPEC[n][0], name
    return b"".join(push(a) for a in args) + (bytes([100 + n]) if n < 156 else bytes([0x18, n]))


def parse(source):
    """Turns the source into items: ("label", name), ("code", bytes), ("jump", mnemonic, label)."""
    items = []
    for line in source.splitlines():
        line = line.split(";")[0].strip()
        if not line:
            continue
        if line.endswith(":"):
            items.append(("label", line[:-1]))
            continue
        op, _, rest = line.partition(" ")
        args = [a.strip() for a in rest.split(",")] if rest else []
        if op in JUMPS:
            items.append(("jump", op, args[0]))
        elif op == "case":
            items += [("code", b"\x15\x00" + push(value(args[0]))), ("jump", "jeq", args[1])]
        elif op == "push":
            items.append(("code", b"".join(push(value(a)) for a in args)))
        elif op in ("pushvar", "popvar"):
            items.append(("code", bytes([0x15 if op == "pushvar" else 0x17, value(args[0])])))
        elif op in ("pushflag", "popflag"):
            items.append(("code", struct.pack("<BH", 20 if op == "pushflag" else 22, value(args[0]))))
        elif op in PLAIN:
            items.append(("code", PLAIN[op]))
        else:
            items.append(("code", builtin(op, [value(a) for a in args])))
    return items


def assemble(source, slots, slot_count=128):
    """The slot table (script n starts at byte 5n: a 4-byte jump to its label, or a bare return),
    then the code."""
    items = parse(source)
    wide = set()
    while True:  # widen the jumps whose target is out of a byte's reach, until none is
        address, addresses, labels = 5 * slot_count, [], {}
        for i, item in enumerate(items):
            addresses.append(address)
            if item[0] == "label":
                labels[item[1]] = address
            else:
                address += len(item[1]) if item[0] == "code" else 5 if i in wide else 2
        far = {i for i, item in enumerate(items) if item[0] == "jump" and i not in wide
               and not -128 <= labels[item[2]] - addresses[i] - 2 < 128}
        if not far:
            break
        wide |= far
    table = b""
    for n in range(slot_count):
        if n in slots:
            table += struct.pack("<Bi", 0x0C, labels[slots[n]] - 5 * n - 5)
        else:
            table += b"\x0f" + bytes(4)
    code = b""
    for i, item in enumerate(items):
        if item[0] == "code":
            code += item[1]
        elif item[0] == "jump":
            short, long = JUMPS[item[1]]
            if i in wide:
                code += struct.pack("<Bi", long, labels[item[2]] - addresses[i] - 5)
            else:
                code += struct.pack("<Bb", short, labels[item[2]] - addresses[i] - 2)
    return table + code


# Script 0 boots to the main menu; script 18 runs when the player touches an object with a link
# index (local 2: the object, 3: the player, 4: the link index). The battle's slots (1, 2, 7, 22)
# are given below, 23 is the pause menu; every other slot, among them 14, 19 and 126, which the engine starts
# itself, just returns.
SLOTS = {0: "boot", 18: "contact", 23: "pause_menu"}
SCRIPTS = """
boot:
    call sound_setup
    loadLanguages                   ; t.bin entry 0, before any screen with a subtitle
    push STATE_SCREENS
    popvar 31                       ; global 31 is the game state: 8 plays the screens of showScreen
    showScreen 0                    ; splash: w.bin 2
    yield                           ; the main loop plays it (2 s)
    currentLanguage
    push -1
    jne language_known              ; multilang or the saved choice decided it
    call ask_language
language_known:
    hasSettings
    jnz title
    saveSettings                    ; first start: keep the language
title:
    showScreen 3                    ; the title slides in
    yield
    wait 1000, 1                    ; blocking wait, 1 s
    drop                            ; the time it took
    showScreen 4                    ; the title moves up, the menu goes below it
    yield

main_menu:
    initMenu 0
    setTitle MAIN_MENU
    addItem NEW_GAME, NEW_GAME, 0, 1
    addItem CONTINUE, CONTINUE, 0, 0
    push CONTINUE
    hasSave
    enableItem
    addItem OPTIONS, OPTIONS, 0, 0
    addItem ACHIEVEMENTS, ACHIEVEMENTS, 0, 0
    addItem STATISTICS, STATISTICS, 0, 0
    push STATISTICS
    hasStats
    enableItem
    addItem ENTER_CODE, ENTER_CODE, 0, 0
    addItem HELP, HELP, 0, 0
    addItem ABOUT, ABOUT, 0, 0
    hasMoreGames
    jz no_more_games
    addItem MORE_GAMES, MORE_GAMES, 0, 0
no_more_games:
    addItem EXIT, EXIT, 0, 0
    runMenu -1
    popvar 0                        ; variable 0: the chosen item
    case NEW_GAME, new_game
    case CONTINUE, continue
    case OPTIONS, options
    case ACHIEVEMENTS, achievements
    case STATISTICS, statistics
    case ENTER_CODE, enter_code
    case HELP, help
    case ABOUT, about
    case MORE_GAMES, more_games
    exit                            ; Exit
    ret
more_games:
    openMoreGames                   ; builtin 95 ends the main loop at the end of this frame; at its
more_games_wait:                    ; end the scripts run with global 28 = 7, then -1, the address is
    yield                           ; opened, and a new loop goes on: then the main menu again
    pushvar 28
    push -1
    jne more_games_wait
    yield
    jmp main_menu

new_game:
start_game:                         ; also a subroutine: continue calls it
    newGame                         ; reads persobjs.bin, shows the loading bar
    push STATE_ROOMS
    popvar 31                       ; state 6: the rooms
    loadRoom ROOM0                  ; maps.bin 0, objects.bin and tiles.bin behind the bar
    create T_PLAYER                 ; the player, in the current room
    popvar PLAYER_ID                ; global 100: the player
    pushvar PLAYER_ID
    setField 2, 2                   ; field 2 bit 2: kept when the room changes
    pushvar PLAYER_ID
    setPos START_X, START_Y
    pushvar PLAYER_ID
    setPlayer                       ; the arrow keys move it, the camera follows it
    transition CURTAIN, OPEN, 1     ; builtin 115: the map starts covered (transition 0); the
                                    ; curtain opens on it (750 ms)
    call party_setup
    ret

achievement_notice:                 ; subroutine: a notice for each achievement earned and not yet
    nextAchievement                 ; shown; builtin 1 gives its id (-1: none) and marks it shown
    dup                             ; in record store config
    push -1
    jeq no_notice
    push 2
    div
    push ACHIEVEMENT_BASE
    add
    popvar 5                        ; local 5: its name, ACHIEVEMENT_BASE + id / 2
    push ACHIEVED, 0
    pushvar 5
    push 1
    messageBox
    jmp achievement_notice
no_notice:
    drop
    ret

wait_frames:                        ; subroutine: as many frames pass as variable 1 says
    yield
    pushvar 1
    push -1
    add
    dup
    popvar 1
    jnz wait_frames
    ret

pause_menu:                         ; script 23: the left soft key in play; the game waits for it
    initMenu 6                      ; a box at the bottom, over the frozen game
    setTitle PAUSE
    addItem RESUME, RESUME, 0, 1
    addItem SAVE, SAVE, 0, 0
    addItem QUIT, QUIT, 0, 0
    runMenu RESUME                  ; back resumes
    popvar 0
    case SAVE, save
    case QUIT, quit
    ret
save:
    saveGame 0, 0, -1               ; record store game
    messageBox PAUSE, 0, SAVED, 1
    ret
quit:
    jmp to_title                    ; builtin 101, then the engine starts script 22

contact:                            ; script 18: the player touched an object
    playSound 0                     ; builtin 82: /sfx.bin entry 0, when the effects are on
    pushvar 4                       ; its link index
    push LINK_EXIT
    jeq go_room1
    pushvar 4
    push LINK_FIGURE
    jeq talk
    pushvar 4
    push LINK_FIGHT
    jeq fight
    ret
go_room1:
    vibrate 200                     ; builtin 85: 200 ms, when vibration is on
    transition CURTAIN, CLOSE, 1    ; the curtain closes over room 0
    sleep 800                       ; builtin 111: the thread sleeps, the frames go on
    pushvar 3
    setRoom ROOM1
    pushvar 3
    setPos ROOM1_X, ROOM1_Y         ; before the load, which puts the camera on the player
    loadRoom ROOM1                  ; drops the exit, keeps the player
    transition CURTAIN, OPEN, 1     ; room 1 fades in
    push -1
    pushvar 3
    clearContact                    ; the player may touch objects again
    ret
talk:
    showCaption CAPTION, 3000       ; a caption for 3 s
    push -1
    setPlayer                       ; the camera leaves the player
    pushvar 2
    cameraTo CENTRE                 ; and moves to the object, centred
    push 20
    popvar 1
    call wait_frames                ; 20 frames for the camera to get there
    wait 500, 1                     ; blocking wait, 0.5 s
    drop
    waitCaption                     ; until the caption has gone (5 closes it)
    caption TALK_TEXT               ; the text buffer: two pages, a red word, placeholder :0:
    fillIn 0, 2, 0                  ; :0: -> 2
    messageBox TALK_TITLE, 0, -2, 1 ; text -2 is the text buffer; paged with the keys
    event 14, 0, 0                  ; builtin 0: achievement 4 (the stranger met)
    call achievement_notice
    pushvar PLAYER_ID
    setPlayer                       ; the camera goes back to the player
    pushvar 2
    pushvar 3
    clearContact
    ret

continue:
    call start_game                 ; the rooms and the player as at the start, then
    loadGame                        ; the save: globals, flags, the player, the room (global 82)
    pushvar 82
    loadRoom
    pushvar PLAYER_ID
    setPlayer
    ret
back_to_menu:
    showScreen 4
    yield
    jmp main_menu

options:
    initMenu 0
    setTitle OPTIONS
    addToggle SOUND, SOUND, 0, 0, FLAG_SOUND, 1         ; a toggle flips its flag when chosen;
    addToggle MUSIC, MUSIC, 0, 0, FLAG_MUSIC, 0         ; runMenu shows each flag's state
    addToggle VIBRATION, VIBRATION, 0, 0, FLAG_VIBRATION, 0
    push LANGUAGE, LANGUAGE, 0
    currentLanguage
    addValue 0                      ; shows m2.bin 0 frame language + 1
    addToggle FAST_BATTLES, FAST_BATTLES, 0, 0, FLAG_FAST_BATTLES, 0
    addToggle HP_BARS, HP_BARS, 0, 0, FLAG_HP_BARS, 0
    addItem BACK, BACK, 0, 0
    runMenu BACK
    push LANGUAGE
    jne options_done
    call ask_language
    jmp options
options_done:
    saveSettings
    jmp main_menu

achievements:
    initMenu 0
    setTitle ACHIEVEMENTS
    push 0
    popvar 1                        ; variable 1: i
next_achievement:
    pushvar 1
    push ACHIEVEMENT_COUNT
    jge achievements_listed
    pushvar 1
    push ACHIEVEMENT_BASE
    add
    dup
    addItem 0, 0                    ; item and text ACHIEVEMENT_BASE + i
    pushvar 1
    push ACHIEVEMENT_BASE
    add
    pushvar 1
    dup
    add
    isAchieved                      ; achievement 2i
    enableItem
    pushvar 1
    inc
    popvar 1
    jmp next_achievement
achievements_listed:
    addItem BACK, BACK, 0, 1
    runMenu BACK
    drop
    jmp main_menu

statistics:
    composeStats                    ; into text -2
    messageBox STATISTICS, 0, -2, 1
    jmp main_menu

enter_code:                         ; a code is 13 characters of data and a check character
    inputText ENTER_CODE, CODE_CHARS, 14    ; into text -2; the letters are text 105
    jz main_menu                    ; cancelled
    checkCode                       ; builtin 71 reads text -2
    jz bad_code
    pushvar PARTY                   ; global 101: the party members are made
    jnz party_made
    create T_MEMBER                 ; sprites 0-3, the party whose levels the code holds
    create T_MEMBER
    create T_MEMBER
    create T_MEMBER
    drop
    drop
    drop
    drop
    push 1
    popvar PARTY
party_made:
    applyCode                       ; play time, globals 67-70, field 13 of sprites 0-3
    saveStats                       ; record store stats2: the statistics show what it set
    messageBox ENTER_CODE, 0, CODE_OK, 1
    jmp main_menu
bad_code:
    messageBox ENTER_CODE, 0, CODE_BAD, 1
    jmp main_menu

help:
    compose HELP_TEXT               ; text -2 is the help text
    append HELP_PAGES, 0            ; then text 26, no space before it
    fillText 1, STATISTICS          ; :1: -> the name of the statistics
    fillNumber 0, 2                 ; :0: -> 2
    messageBox HELP, 0, -2, 1       ; paged with 2/8 and up/down, closed with fire
    yesNo HELP, HELP_MORE, -1, -1   ; -1, -1: the labels Yes and No
    jz main_menu
    message HELP, -1, HELP_TEXT2
    jmp main_menu

about:
    messageBox ABOUT, 0, ABOUT_TEXT, 1  ; text 149: the version and the address filled in
    push -1
    popvar 95                       ; no script queued for state 5 (global 95 would start one)
    push STATE_CREDITS
    popvar 31                       ; state 5 draws the credits
    startCredits                    ; builtin 45: the same text scrolls up over the screen
credits:
    yield
    creditsOver                     ; builtin 47: the text has passed the top
    jz credits
    stopCredits                     ; builtin 46
    push STATE_SCREENS
    popvar 31
    jmp back_to_menu

ask_language:                       ; subroutine: the language menu, in every language
    loadLanguageNames               ; t.bin entry 1
    initMenu 6
    setTitle LANGUAGE_TITLE
    push 0
    popvar 1                        ; variable 1: language i
next_language:
    pushvar 1
    languageCount
    jge languages_listed
    pushvar 1
    pushvar 1
    push 0
    pushvar 1
    currentLanguage
    eq
    addItem                         ; item i, text i, selected if it is the current one
    pushvar 1
    inc
    popvar 1
    jmp next_language
languages_listed:
    runMenu -1
    setLanguage                     ; t.bin entry 2 + i
    ret
"""

# The sound switches. Flags 2 and 3 only switch the players; what plays, and what stops when a
# flag goes off, is up to the scripts: boot calls sound_setup, which binds both flags to script
# 100 (SOUND_SWITCHED) and starts the menu music when music is on.
SYMBOLS.update(SOUND_SWITCHED=100, MENU_MUSIC=44)  # MENU_MUSIC: sound 44, /m.bin entry 0
SLOTS[SYMBOLS["SOUND_SWITCHED"]] = "sound_switched"
SOUND_SCRIPTS = """
sound_setup:                        ; subroutine: the sound switches follow flags 2 and 3
    addTrigger 1, FLAG_SOUND, SOUND_SWITCHED    ; table 1: a change of the flag starts the script
    addTrigger 1, FLAG_MUSIC, SOUND_SWITCHED
    pushflag FLAG_SOUND             ; the saved flags were read without switching anything;
    popflag FLAG_SOUND              ; set again, they switch the sound and the music
    pushflag FLAG_MUSIC
    popflag FLAG_MUSIC
sound_switched:                     ; script SOUND_SWITCHED, started when flag 2 or 3 changes
    pushflag FLAG_SOUND
    jnz effects_on
    stopSound 0, 1                  ; builtin 83 (music, effect): the effect stops
effects_on:
    pushflag FLAG_MUSIC
    jnz music_on
    stopSound 1, 0                  ; the music stops
    ret
music_on:
    playSound MENU_MUSIC            ; builtin 82; the music that plays already goes on
    ret
"""

# The battle. Touching the shadow in room 1 starts it (fight); then the engine starts script 7
# whenever it waits for a move, script 1 when a blow lands and script 2 when the battle is over.
# Slots 0 .. global 46 - 1 hold the enemies, the rest the party. A won battle leads to the
# ending, a lost one to the title (script 22, after builtin 101).
SYMBOLS.update(LINK_FIGHT=LINK_FIGHT, T_ENEMY=T_ENEMY, HERO=0, STATE_BATTLE=7, G_PHASE=37,
               G_ACTOR=39, G_TARGET=40, G_ENEMIES=46, G_MEMBERS=47, G_UNITS=48, G_ENEMIES_UP=49,
               G_MEMBERS_UP=50, G_BATTLES=67, G_VICTORIES=68, G_PROGRESS=69, G_PROGRESS_MAX=70,
               G_TURN=101)
SLOTS.update({1: "battle_hit", 2: "battle_end", 7: "battle_turn", 22: "quit_to_title"})
BATTLE_SCRIPTS = """
party_setup:                        ; subroutine of new_game: the party's values from stats.bin
    push 0
    popvar 1
next_member:
    pushvar 1
    unitStats                       ; builtin 198: member i's hit points, attack ...
    pushvar 1
    inc
    dup
    popvar 1
    push 4
    jne next_member
    push 0
    popvar G_PROGRESS
    push 1
    popvar G_PROGRESS_MAX           ; globals 69 and 70: fights won of all (the party view)
    transition 3, 0, 0              ; builtin 115: the curtain is open, the right soft key
    ret                             ; shows the party

fight:                              ; the player touched the shadow: member 1 against it
    pushvar G_BATTLES
    inc
    popvar G_BATTLES                ; global 67: battles (the party view, stats2)
    create T_ENEMY                  ; the shadow's unit
    popvar 1
    pushvar 1
    unitStats                       ; its values from stats.bin
    pushvar 1
    addSlot 1                       ; builtin 187: slot 0, released when the battle ends
    drop
    push HERO
    addSlot 0                       ; slot 1: member 1, kept
    drop
    push 1
    popvar G_ENEMIES                ; global 46: one enemy
    push 1
    popvar G_MEMBERS                ; 47: one member
    push 2
    popvar G_UNITS                  ; 48: two units
    push 1
    popvar G_ENEMIES_UP             ; 49 and 50: enemies and members still up
    push 1
    popvar G_MEMBERS_UP
    push 0
    popvar G_TURN                   ; the member moves first
    push 0
    popvar 33                       ; globals 33..36: the battlefield's images in b.bin
    push 1
    popvar 34
    push 2
    popvar 35
    push 3
    popvar 36
    formation 1, 1                  ; builtin 188: one row of enemies
    placeUnit 0, 0, 1               ; builtin 189: slot 0 in row 0 of column 1
    drop
    push -1
    popvar G_PHASE                  ; global 37: no phase; the battle asks script 7 for a move
    push STATE_BATTLE
    popvar 31                       ; state 7: the battlefield is set up at once
    transition 3, 0, 1              ; the curtain opens; the moves wait for it
    ret

battle_turn:                        ; script 7: the battle waits for a move
    pushvar G_TURN
    jnz enemy_moves
    push 1
    popvar G_TURN                   ; the shadow moves next
    push 1
    popvar G_ACTOR                  ; global 39: the member (slot 1) acts
    push HERO
    chooseTarget 1                  ; builtin 200: the player picks an enemy, into global 40
    push 0
    jge strike
    push -1
    popvar G_ACTOR                  ; the soft keys: the member waits, the shadow moves
    ret
enemy_moves:
    push 0
    popvar G_TURN
    push 0
    popvar G_ACTOR                  ; the shadow (slot 0) attacks the member (slot 1)
    push 1
    popvar G_TARGET
strike:
    push 2
    popvar G_PHASE                  ; phase 2: the attacker runs to the target
    ret

battle_hit:                         ; script 1: the blow lands
    push 0
    pushvar G_ACTOR
    unitOf                          ; builtin 186: the attacker's sprite
    getField 15                     ; its attack
    sub
    popvar 1
    pushvar G_TARGET
    pushvar 1
    changeHp                        ; builtin 196: the target loses that many hit points
    push 4
    popvar G_PHASE                  ; phase 4: the attacker goes back
    ret

battle_end:                         ; script 2: local 1 is 1 when the battle is won, 2 if lost
    pushvar 1
    push 1
    jne battle_lost
    pushvar G_VICTORIES
    inc
    popvar G_VICTORIES
    pushvar G_PROGRESS
    inc
    popvar G_PROGRESS
    push 30
    popvar 1
    call wait_frames                ; 30 frames for the member's cheer
    messageBox VICTORY, 0, VICTORY_TEXT, 1
    event 21, 0, 0                  ; the end of the game: achievement 38
    call achievement_notice
    push STATE_ROOMS
    popvar 31                       ; back to the room, behind the loading bar
    push 40
    popvar 1
    call wait_frames                ; 40 frames in the room
    saveStats                       ; the ending: builtin 73 keeps the statistics (stats2)
    messageBox THE_END, 0, END_TEXT, 1
    jmp to_title
battle_lost:
    messageBox GAME_OVER, 0, GAME_OVER_TEXT, 1
to_title:
    push STATE_SCREENS
    popvar 31                       ; leave the room or battle before builtin 101 drops its tables
    quitToTitle                     ; builtin 101: script 22 runs next
    ret

quit_to_title:                      ; script 22: the VM and its triggers were reset (builtin 101)
    call sound_setup
    jmp title
"""

# ---------------------------------------------------------------------------------------------
# The touch keypad strip under the 240 x 298 play area: touch.png, the same strip pressed
# (touch2.png, drawn clipped to the touched key), and its keys in touchShapes.bin: two unread
# shorts' worth of header (unused, count), then per key x, y, width, height, unused, key code.
TOUCH_KEYS = [-6, ord("4"), ord("2"), ord("5"), ord("8"), ord("6"), -7]  # soft keys at the ends
TOUCH_W, TOUCH_H = 240 // len(TOUCH_KEYS), 22


def touch_strip(key_colour):
    return png(240, TOUCH_H, lambda x, y: key_colour if 1 < x % TOUCH_W < TOUCH_W - 2 and 1 < y < TOUCH_H - 2
               else DARK)


TOUCH_SHAPES_BIN = struct.pack(">hh", 0, len(TOUCH_KEYS)) + b"".join(
    struct.pack(">6h", i * TOUCH_W, 0, TOUCH_W, TOUCH_H, 0, key) for i, key in enumerate(TOUCH_KEYS))

write("touch.png", touch_strip(GREY))
write("touch2.png", touch_strip(0xFFFFFFFF))
write("touchShapes.bin", TOUCH_SHAPES_BIN)
write("t.bin", T_BIN)
write("fonts.bin", FONTS_BIN)
write("w.bin", W_BIN)
write("s.bin", S_BIN)
write("m2.bin", M2_BIN)
write("sfx.bin", SFX_BIN)
write("m.bin", M_BIN)
write("anims.bin", ANIMS_BIN)
write("animBanks.bin", ANIM_BANKS_BIN)
write("walkAnimations.bin", WALK_ANIMATIONS_BIN)
write("objectTemplates.bin", OBJECT_TEMPLATES_BIN)
write("persobjs.bin", PERSOBJS_BIN)
write("objects.bin", OBJECTS_BIN)
write("maps.bin", MAPS_BIN)
write("tiles.bin", TILES_BIN)
write("stats.bin", STATS_BIN)
write("b.bin", B_BIN)
write("functions.bin", FUNCTIONS_BIN)
write("scripts.bin", assemble(SCRIPTS + SOUND_SCRIPTS + BATTLE_SCRIPTS, SLOTS))
