#!/usr/bin/env python3
"""Writes the story data that GameScreen reads: the dialogs s0.bin .. s20.bin and the
event scripts sp1.data .. sp20.data.

s<n>.bin (GameScreen.loadDialog): short count; per dialog a short line count and per
line a short length and that many chars (the speech); then per dialog the same for the
speakers.
sp<n>.data (GameScreen.loadScript): short count; per row a short length and that many
shorts. After dialog i ends, row i says what happens next (GameScreen.update, state 4,
subPhase 6), by its first value:
  0 event:  [0, eventId, mode, a, storyStep, infoIndex, nextDialog, playerFrame, subPhase]
            mode 1: a 0 walk on, a 1 go on to nextDialog; mode 2: an NPC leaves and
            dialog a follows; mode 4: dialog a follows
  1 step:   [1, 0, storyStep]                walk on; [1, 2, storyStep]: the village
            hunter walks over and dialog 5 follows
  2 move:   [2, 1, spawnId, mapId]
  3 battle: [3, encounterGroup, enemyCount, storyStep, nextDialog]
  5 shop:   [5, shopKind]
  6 walk:   [6]
  7 ending: [7]
Run from the repository root: python3 tools/gen_story.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

HERO, BAI, TANG = '江小白', '白宜佳', '唐很甜'


def walk():
    return [6]


def step(s):
    return [1, 0, s]


def move(spawn, m):
    return [2, 1, spawn, m]


def battle(group, count, s, nxt):
    return [3, group, count, s, nxt]


def shop(kind):
    return [5, kind]


def event(eid, info, s, nxt=None, mode=1, frame=12, sub=4):
    if mode != 1:
        return [0, eid, mode, nxt, s, info]
    if nxt is None:
        return [0, eid, 1, 0, s, info]
    return [0, eid, 1, 1, s, info, nxt, frame, sub]


# per file: the dialogs, each a list of (speaker, line); and the rows, one per dialog
STORY = {
    0: ([[('老者', '小白，你已学成出师了。')],
         [(HERO, '师父，徒儿这就下山闯荡江湖！')],
         [('老者', '江湖险恶，万事小心。')],
         [(HERO, '徒儿记住了。')],
         [('恶霸', '站住！此路是我开！')],
         [('老者', '又是这群山贼，小白，看你的了。')],
         [(HERO, '正好试试我的刀法！')],
         [('恶霸', '好汉饶命，小的再也不敢了！')],
         [('老者', '去吧，山下便是杏花村。')],
         [(HERO, '杏花村，我来了！')]], None),
    1: ([[('酒店伙计', '客官想喝酒？先拿银子来。')],
         [('村民', '杏花村的酒最香。')],
         [('酒店伙计', '客官，一壶酒十两银子，没钱可不行。')],
         [('酒店伙计', '收您十两，客官里面请！')],
         [('酒店伙计', '客官楼上雅座请。')],
         [('猎户', '小兄弟，我收购禽兽，去南郊打些野味来换银子吧。')],
         [('酒店伙计', '客官要些什么酒？')],
         [('铁匠', '上好的兵器，看看吧。')],
         [('裁缝', '结实的防具，来一件吧。')],
         [('郎中', '伤药丹丸，应有尽有。')],
         [('长老', '雪狼王在森林里作恶多年了。')],
         [('村民', '今天天气真好。')],
         [('村民', '听说南郊有野兔。')],
         [('大婶', '我家的鸡又跑了。')],
         [('大婶', '小伙子长得真俊。')],
         [('小孩', '大侠，教我练刀吧！')],
         [('小孩', '我长大也要闯江湖。')],
         [('书生', '之乎者也。')],
         [('书生', '京城的武林大会快开始了。')],
         [('老汉', '唐门的人不好惹。')],
         [('老汉', '绝情谷里有高人。')],
         [('樵夫', '山里的狼越来越多了。')],
         [('樵夫', '砍柴去咯。')]],
        [[1, 2, 0], walk(), walk(), step(2), move(1, 23), event(1, 1, 1), shop(0), shop(1), shop(2),
         shop(3)] + [walk()] * 13),
    2: ([[('长老', '小白，喝了这杯酒，替我去雪狼森林除掉雪狼王！'), (HERO, '好！')],
         [(HERO, '该出发了，先去南郊探探路。')]],
        [event(2, 3, 3, 1), move(23, 1)]),
    3: ([[(BAI, '喂！你就是要去雪狼森林的人？我认识路，带上我！')]],
        [event(4, 4, 4)]),
    4: ([[('雪狼王', '嗷呜——')],
         [(HERO, '雪狼王已除，回酒店向长老复命吧。')]],
        [battle(22, 1, 5, 1), move(5, 23)]),
    5: ([[('长老', '好样的！这一千两是你的赏钱。')],
         [('长老', '唐门第一高手唐不苦在江湖上横行，你去挑战他吧。')],
         [(HERO, '这就去唐门！')]],
        [event(5, 4, 5, 1), event(6, 5, 6, 2), move(23, 1)]),
    6: ([[('斗笠怪人', '此路不通，回去吧！')],
         [('斗笠怪人', '好身手，后会有期！')],
         [(BAI, '这人是谁？')]],
        [battle(23, 1, 7, 1), event(7, 5, 8, 2, mode=2), walk()]),
    7: ([[('唐不苦', '谁敢在唐门撒野？')],
         [(TANG, '爹，让我来收拾他！')],
         [('唐不苦', '甜儿，退下。我受了伤，改日再战。')],
         [(HERO, '回杏花村找长老问问吧。')]],
        [event(8, 5, 8, 1, mode=4), battle(24, 1, 9, 2), event(9, 5, 10, 3), move(9, 23)]),
    8: ([[('长老', '唐不苦被人击伤了，你去绝情谷找出凶手。')],
         [(TANG, '我也去！我要给爹报仇。')],
         [(HERO, '走吧。')]],
        [event(10, 6, 10, 1), event(11, 6, 11, 2), move(23, 1)]),
    9: ([[('李寻欢', '来者何人？')],
         [('李寻欢', '伤唐不苦的不是我，去京城查查吧。')]],
        [battle(25, 1, 12, 1), move(11, 23)]),
    10: ([[('长老', '既然如此，你们去京城调查吧。')],
          [(HERO, '出发去京城！')]],
         [event(12, 7, 13, 1), move(23, 1)]),
    11: ([[('神秘女人', '听说《葵花宝典》在黑木崖东方不败手中，去把它拿来。')]],
         [event(13, 8, 14)]),
    12: ([[('斗笠怪人', '又是你们！')],
          [('斗笠怪人', '哼，后会有期！')],
          [(HERO, '他又跑了。')]],
         [battle(26, 1, 15, 1), event(7, 8, 16, 2, mode=2), walk()]),
    13: ([[('东方不败', '敢闯日月神教？')],
          [('东方不败', '宝典给你便是。')],
          [(HERO, '还有一千两银子！回京城找神秘女人。')]],
         [battle(27, 1, 17, 1), event(14, 9, 17, 2), event(15, 9, 18)]),
    14: ([[('神秘女人', '断峰谷的西方必败有一把独孤剑，想办法得到它。')]],
         [event(16, 10, 19)]),
    15: ([[('西方必败', '想要独孤剑？先赢了我！')],
          [('西方必败', '剑归你了。')],
          [(HERO, '这里还有人。')],
          [('斗笠怪人', '把剑留下！')],
          [('唐不苦', '啊——！小白，斗笠怪人是我。'), ('唐不苦', '我被魔教所逼，回京城吧，魔教有阴谋。')],
          [(HERO, '快回京城。')]],
         [battle(28, 1, 20, 1), event(17, 10, 21), walk(), battle(29, 1, 22, 4), event(23, 11, 23, 5, mode=2),
          walk()]),
    16: ([[('神秘女人', '京城武林大会就要开了，魔教要在会上作乱。')],
          [(HERO, '先回酒店和大家商量。')]],
         [event(19, 12, 25, 1), move(24, 23)]),
    17: ([[(BAI, '小白，这次你可不能一个人去！'), (TANG, '对！')],
          [(HERO, '我先走一步！')]],
         [event(24, 12, 26, 1, sub=8), move(1, 24)]),
    18: ([[('魔教打手', '武林大会？哈哈，都给我趴下！')],
          [('魔教女侍', '还有我们！')],
          [('魔教护法', '休得猖狂！')],
          [('教主夫人', '就让我来会会你们。')],
          [('教主夫人', '哼，算你们厉害！')],
          [('移不动', '今日暂且放过你们！')],
          [(HERO, '去魔教总坛，击杀移不动！')]],
         [battle(31, 2, 27, 1), battle(32, 2, 28, 2), battle(33, 2, 29, 3), battle(30, 1, 29, 4),
          event(18, 12, 29, 5), event(20, 12, 29, 6), event(21, 13, 30)]),
    19: ([[('移不动', '既然来了，就别想走！')],
          [(HERO, '魔教已灭，回杏花村吧。')],
          [(BAI, '回去喝酒！')]],
         [battle(34, 2, 31, 1), event(22, 13, 32, 2), move(22, 23)]),
    20: ([[('长老', '干杯！江湖太平了！'), (HERO, '干杯！')]],
         [[7]]),
}

def dialogs(n, items):
    def block(texts):
        b = b''
        for lines in texts:
            b += struct.pack('>h', len(lines))
            for s in lines:
                b += struct.pack('>h', len(s)) + s.encode('utf-16-be')
        return b
    with open(os.path.join(OUT, 's%d.bin' % n), 'wb') as f:
        f.write(struct.pack('>h', len(items)) + block([[line for _, line in d] for d in items])
                + block([[who for who, _ in d] for d in items]))


def rows(n, items):
    b = struct.pack('>h', len(items))
    for r in items:
        r = r + [0] * (9 - len(r))
        b += struct.pack('>h', len(r)) + b''.join(struct.pack('>h', v) for v in r)
    with open(os.path.join(OUT, 'sp%d.data' % n), 'wb') as f:
        f.write(b)


if __name__ == '__main__':
    for n, (items, script) in STORY.items():
        dialogs(n, items)
        if script is not None:
            assert len(script) == len(items), n
            rows(n, script)
