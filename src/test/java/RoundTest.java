/*
 * Plays a full round with the keys and checks that the bet, the credits and the drawn cards follow
 * the payout table. It also checks that winning or losing a season returns to the season list. The
 * game state is read and set through Player's reflection on PokerCanvas fields.
 */
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 3: a round played with the keys, and the end of a season. */
public class RoundTest {
    // what each rank 0..9 pays, times the bet
    static final int[] PAYS = {0, 1, 2, 3, 4, 5, 8, 25, 50, 250};

    @Test
    public void aRoundPaysTheBetTimesTheMultiplierOfTheHand() throws Exception{
        Player player = new Player();
        player.startSeason(0);
        player.play(53);
        assertEquals(5, player.get("bet"));
        // The 47 deck entries plus the 5 hand cards must make 52 distinct cards, which shows that
        // dealing neither loses nor duplicates a card.
        assertEquals(52, cardsIn((PokerDeck) player.get("hand")).size());
        player.play(-2);
        assertEquals(5, player.get("bet"));
        player.play(50);
        assertEquals(10, player.get("bet"));
        // Raising the bet from 5 to 10 takes 10 from the credits, so Spring's start of 100 becomes
        // 90.
        assertEquals(90, player.get("credits"));
        player.play(48);
        assertEquals(0, player.get("screenState"));
        player.play(48);
        assertEquals(1, player.get("screenState"));
        player.play(53);
        PokerDeck hand = (PokerDeck) player.get("hand");
        // The clone is needed because getHand returns the live array that the draw overwrites in
        // place. drawn below is that same array.
        int[] dealt = hand.getHand().clone();
        player.play(-1);
        player.play(-4);
        player.play(56);
        // The keys between the deal and this draw mark the first two cards for replacement, so
        // only those two may change.
        player.play(53);
        int[] drawn = hand.getHand();
        assertNotEquals(dealt[0], drawn[0]);
        assertNotEquals(dealt[1], drawn[1]);
        assertArrayEquals(new int[]{dealt[2], dealt[3], dealt[4]}, new int[]{drawn[2], drawn[3], drawn[4]});
        // For example, a pair of 11s (rank 1) gives 90 + 10 × 1 = 100, and a flush (rank 5) gives
        // 90 + 10 × 5 = 140.
        assertEquals(90 + 10 * PAYS[hand.evaluateHand()], player.get("credits"));
    }

    /** The live cards of the deck and the hand: a whole deck has 52 different ones. */
    private static Set<Integer> cardsIn(PokerDeck deck) throws Exception{
        Field field = PokerDeck.class.getDeclaredField("deck");
        field.setAccessible(true);
        Set<Integer> cards = new HashSet<Integer>();
        for(int i = 0; i < 47; i++){
            cards.add(((int[]) field.get(deck))[i]);
        }
        for(int card : deck.getHand()){
            cards.add(card);
        }
        // Zero entries are dropped so that they do not count as a card.
        cards.remove(0);
        return cards;
    }

    @Test
    public void theSeasonListComesBackWhenASeasonIsWonOrLost(){
        Player player = new Player();
        player.startSeason(0);
        // Credits of 201 end the season as won on the next deal. Credits of 4, below the bet of 5
        // seen above, end it as lost. Both cases bring back a list.
        player.set("credits", 201);
        player.play(53);
        player.waitFor(List.class, null);
        player.choose(0);
        player.waitForTable();
        player.set("credits", 4);
        player.play(53);
        player.waitFor(List.class, null);
    }
}
