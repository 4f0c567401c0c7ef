/*
 * Tests PokerDeck's hand evaluation and shuffle. Each test builds a fresh deck, writes or deals
 * five cards into its hand, and compares the result with the expected rank. Rank numbers index the
 * payout table in RoundTest.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The hand ranks that a round pays by. Cards: suit 1..4 in the high byte, value 2..14 low. */
public class PokerDeckTest {

    private static int rank(int... cards){
        PokerDeck deck = new PokerDeck();
        // getHand returns the array that evaluateHand reads, so copying into it sets the hand
        // being ranked.
        System.arraycopy(cards, 0, deck.getHand(), 0, 5);
        return deck.evaluateHand();
    }

    @Test
    public void eachRankIsFound(){
        assertEquals(0, rank(0x102, 0x205, 0x309, 0x40B, 0x10D));
        // A pair of value 10 ranks 0, while a pair of value 11 ranks 1.
        assertEquals(0, rank(0x10A, 0x20A, 0x303, 0x407, 0x10D));
        assertEquals(1, rank(0x10B, 0x20B, 0x303, 0x407, 0x10D));
        assertEquals(2, rank(0x104, 0x204, 0x309, 0x409, 0x10D));
        assertEquals(3, rank(0x107, 0x207, 0x307, 0x402, 0x10D));
        assertEquals(4, rank(0x105, 0x206, 0x307, 0x408, 0x109));
        assertEquals(5, rank(0x202, 0x205, 0x209, 0x20B, 0x20D));
        assertEquals(7, rank(0x108, 0x208, 0x308, 0x408, 0x10D));
        assertEquals(8, rank(0x305, 0x306, 0x307, 0x308, 0x309));
        // Values 10 to 14 in one suit rank 9, above the plain straight flush of 8.
        assertEquals(9, rank(0x40A, 0x40B, 0x40C, 0x40D, 0x40E));
    }

    @Test
    public void aFullHouseIsFoundInEitherOrder(){
        assertEquals(6, rank(0x20B, 0x206, 0x406, 0x40B, 0x10B));
        assertEquals(6, rank(0x206, 0x406, 0x20B, 0x40B, 0x10B));
    }

    @Test
    public void anAceAlsoCountsLowInAStraight(){
        assertEquals(4, rank(0x10E, 0x302, 0x203, 0x404, 0x105));
        // Values 14, 2, 3, 4 and 5 form a straight (rank 4), and in one suit a straight flush
        // (rank 8).
        assertEquals(8, rank(0x205, 0x203, 0x20E, 0x202, 0x204));
    }

    @Test
    public void aShuffledDeckLeavesItsTopCardOnTopAboutOnceIn52(){
        int stayed = 0;
        for(int i = 0; i < 1000; i++){
            PokerDeck deck = new PokerDeck();
            deck.shuffle();
            deck.drawCards();
            if(deck.getHand()[0] == 0x102) stayed++;
        }
        // Chance alone would give about 19 hits in 1000. The bound of 60 leaves room for random
        // spread but fails a shuffle that rarely moves the first card.
        assertTrue(stayed + " of 1000", stayed < 60);
    }
}
