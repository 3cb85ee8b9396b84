/*
 * Keeps one shared deal: the instance holds a 24-slot stock, four foundation bytes and seven
 * 32-slot piles, while the counters, the saved flag, the waste index and the stock count are
 * static. getInstance creates that instance and reads the per-level layout table once, and deal
 * needs that table, so deal must be reached through getInstance. save and load move the same
 * fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CardDeck {
    public static final byte[] cardOrder = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                                          17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                                          33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
                                          49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61 };

    public static int dealCount = 0;
    public static int wonCount = 0;
    public static boolean saved = false;

    public byte[] stock = new byte[24];
    public byte[] foundations;
    public byte[][] piles;

    public static int wasteTop;

    public static int stockCount;
    public static byte[] layout = null;
    private static CardDeck instance = null;

    private CardDeck() {
        foundations = new byte[4];
        piles = new byte[7][32];
    }

    public final void deal() {
        // A working copy of cardOrder; each card taken is zeroed so it cannot be dealt twice,
        // which makes 0 mean an empty slot throughout.
        byte[] remaining = new byte[cardOrder.length];
        dealCount++;
        System.arraycopy(cardOrder, 0, remaining, 0, cardOrder.length);

        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = 0;
        }

        for (int i = 0; i < stock.length; i++) {
            stock[i] = 0;
        }

        for (int i = 0; i < piles.length; i++) {
            for (int j = 0; j < piles[i].length; j++) {
                piles[i][j] = 0;
            }
        }

        // Each level's layout record is 8 bytes: starting rank, then the pile sizes
        int idx = (Math.min(GameMidlet.currentLevel, layout.length >> 3) - 1) << 3;
        // With currentLevel 3 and a 40-byte table, idx is (min(3, 5) - 1) * 8 = 16; levels past
        // the last record reuse that record, and currentLevel must be at least 1.
        byte levelStart = layout[idx];
        int cardsLeft = cardOrder.length;

        // Each foundation starts at levelStart plus 16 per group, and the first levelStart cards
        // of each group of 13 leave the pool: for levelStart 2, positions 0, 1, 13, 14, 26, 27, 39
        // and 40 are cleared and cardsLeft falls from 52 to 44.
        if (levelStart > 0) {
            foundations[0] = (byte) levelStart;
            foundations[1] = (byte) (levelStart + 16);
            foundations[2] = (byte) (levelStart + 32);
            foundations[3] = (byte) (levelStart + 48);

            for (int i = 0; i < levelStart; i++) {
                remaining[i] = 0;
                remaining[i + 13] = 0;
                remaining[i + 26] = 0;
                remaining[i + 39] = 0;
                cardsLeft -= 4;
            }
        }

        idx++;
        for (int col = 0; col < piles.length; col++) {
            for (int row = 0; row < layout[idx + col]; row++) {
                piles[col][row] = takeRandomCard(remaining);
                // All cards but the last in each pile, and every stock card, get 64 added; card
                // values stay below 64, so the flag never overlaps a value.
                if (row + 1 < layout[idx + col]) {
                    piles[col][row] += 64;
                }
                cardsLeft--;
            }
        }

        wasteTop = -1;
        stockCount = Math.min(cardsLeft, stock.length);

        for (int i = 0; i < stockCount; i++) {
            stock[i] = takeRandomCard(remaining);
            stock[i] += 64;
        }
    }

    /**
     * Starts at a random position and steps forward, wrapping to 0, until it meets a nonzero
     * entry, then clears that entry and returns it; pool must still hold a card or the loop never
     * ends.
     */
    public final byte takeRandomCard(byte[] pool) {
        int idx = GameMidlet.randomInt(cardOrder.length);

        while (pool[idx] == 0) {
            idx++;
            if (idx == cardOrder.length) {
                idx = 0;
            }
        }

        byte card = pool[idx];
        pool[idx] = 0;
        return card;
    }

    public static final CardDeck getInstance() {
        if (instance == null) {
            instance = new CardDeck();
        }
        if (layout == null) {
            layout = GameMidlet.readBlob("/k30.hex", false);
        }
        return instance;
    }

    public final void load(DataInputStream in) throws IOException {
        dealCount = in.readInt();
        wonCount = in.readInt();
        saved = in.readBoolean();
        wasteTop = in.readInt();
        stockCount = in.readInt();

        for (int i = 0; i < stock.length; i++) {
            stock[i] = in.readByte();
        }

        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = in.readByte();
        }

        for (int i = 0; i < piles.length; i++) {
            for (int j = 0; j < piles[i].length; j++) {
                piles[i][j] = in.readByte();
            }
        }
    }

    /**
     * saved is set before it is written, so any stored game loads back with saved true.
     */
    public final void save(DataOutputStream out) throws IOException {
        CardDeck.saved = true;
        out.writeInt(dealCount);
        out.writeInt(wonCount);
        out.writeBoolean(saved);
        out.writeInt(wasteTop);
        out.writeInt(stockCount);

        for (int i = 0; i < stock.length; i++) {
            out.writeByte(stock[i]);
        }

        for (int i = 0; i < foundations.length; i++) {
            out.writeByte(foundations[i]);
        }

        for (int i = 0; i < piles.length; i++) {
            for (int j = 0; j < piles[i].length; j++) {
                out.writeByte(piles[i][j]);
            }
        }
    }
}
