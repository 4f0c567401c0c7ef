/*
 * Holds a 52-card deck and a five-card hand for draw poker and grades the hand as rank 0 to 9.
 * Each card is an int with the suit, 1 to 4, in the high byte and the value, 2 to 14 with the ace
 * high, in the low byte. discard and restoreHand work on the zeroed tail that drawCards leaves, so
 * drawCards must run before them. restoreHand puts the hand back into that tail, so after a deal,
 * any discards and restoreHand, the deck holds all 52 cards again for the next shuffle.
 */
import java.util.Random;

public class PokerDeck{
    private final int SUITS = 4;
    private final int VALUES = 13;
    private final int CARDS = 52;
    private final int SHUFFLE_COUNT = 50;
    private final int JACK = 11;
    private final int ACE = 14;
    private final int EIGHT = 8;
    
    /**
     * Returned by evaluateHand; a hand matching none of these, such as a pair of tens, gives 0.
     */
    public final int rankJacksOrBetter = 1;
    public final int rankTwoPair = 2;
    public final int rankThreeOfAKind = 3;
    public final int rankStraight = 4;
    public final int rankFlush = 5;
    public final int rankFullHouse = 6;
    public final int rankFourOfAKind = 7;
    public final int rankStraightFlush = 8;
    public final int rankRoyalFlush = 9;
    
    /**
     * After drawCards, slots 0 to 46 hold every card not in the hand and slots 47 to 51 are 0
     * until restoreHand fills them.
     */
    private int[] deck;
    private int[] hand; // 5 cards
    
    public PokerDeck(){
        deck = createDeck();
        hand = new int[5];
    }
    
    private int[] createDeck(){
        int[] d = new int[CARDS];
        for(int s = 0; s < SUITS; s++){
            for(byte v = 0; v < VALUES; v++){
                // старший байт - масть (1..4), младший - достоинство (2..14)
                d[s * VALUES + v] = (s + 1 << 8) + (v + 2 & 0xFF);
            }
        }
        return d;
    }
    
    /**
     * Swaps each slot, from the last down, with a random slot at or below it, so that every order
     * is equally likely; the remainder lies in -i..i, so abs gives a valid index 0..i.
     */
    public void shuffle(){
        Random random = new Random();
        for(int i = CARDS - 1; i > 0; i--){
            int j = Math.abs(random.nextInt() % (i + 1));
            int temp = deck[i];
            deck[i] = deck[j];
            deck[j] = temp;
        }
    }
    
    /**
     * Takes the top five cards, then shifts the other 47 to the front so the next card to deal is
     * always at slot 0.
     */
    public void drawCards(){
        for(int i = 0; i < 5; i++){
            hand[i] = deck[i];
        }
        // сдвинули колоду на 5 карт
        System.arraycopy(deck, 5, deck, 0, 47);
        // обнулили позиции
        for(int i = 51; i >= 47; i--){
            deck[i] = 0;
        }
    }
    
    /**
     * Valid only after drawCards; discard keeps slots 0 to 46 full, so the five hand cards fill 47
     * to 51 and no card appears twice.
     */
    public void restoreHand(){
        for(int i = 0; i < 5; i++){
            deck[47 + i] = hand[i];
        }
    }
    
    /**
     * The discarded card goes to slot 47 and the shift moves it to 46, behind the cards still
     * undealt. After a deal with 47 cards left, a first discard leaves 46 undealt cards at 0 to 45
     * and the discard at 46; a second discard leaves 45 at 0 to 44 and the two discards at 45 and
     * 46, in order.
     */
    public void discard(int handIndex){
        if(handIndex < 0 || handIndex >= 5) return; // на всякий случай
        // сместили всё в сторону на 1 кард
        deck[47] = hand[handIndex];
        hand[handIndex] = deck[0];
        System.arraycopy(deck, 1, deck, 0, 51);
        // обнулили позиции
        deck[51] = 0;
    }
    
    public int[] getHand(){
        return hand;
    }
    
    /**
     * Compares by value in the low byte and breaks ties by suit in the high byte; two identical
     * cards return cardTwo.
     */
    private int higherCard(int cardOne, int cardTwo){
        if((cardOne & 0xFF) > (cardTwo & 0xFF))
          return cardOne;
        else if((cardOne & 0xFF) < (cardTwo & 0xFF)){
            return cardTwo;
        }else{ // равно
            // сравнение по масти
            if((cardOne & 0xFF00) > (cardTwo & 0xFF00)){
                return cardOne;
            }else{
                return cardTwo;
            }
        }
    }
    
    /**
     * Compares only the high byte, the suit, so 0x30B beats 0x20E although 11 is less than 14;
     * equal suits return cardTwo.
     */
    private int higherHighCard(int cardOne, int cardTwo){
        if((cardOne & 0xFF00) > (cardTwo & 0xFF00))
          return cardOne;
        else return cardTwo;
    }
    
    /**
     * Gets the rank by setting flags for each pattern and then assigning ranks from lowest to
     * highest, so the last true condition decides the result.
     */
    public int evaluateHand(){
        // ранги комбинаций:
        // 1) пара валетов и старше
        // 2) две пары
        // 3) тройка
        // 4) стрит
        // 5) флеш
        // 6) фулл хаус
        // 7) каре
        // 8) стрит флеш
        // 9) роял флеш
        boolean onePair = false;
        boolean oneMorePair = false;
        boolean threeOfAKind = false;
        boolean straight = false;
        boolean flush = false;
        boolean fourOfAKind = false;
        boolean royal = false;
        
        int pairValueBiggest = 0;
        
        int rank = 0;
        // индексы двух парных карт, формируемых для одной пары
        int[] pairIndex = {0,0};
        int[] pair2Index = {0,0};
        int[] tripleset = {0,0,0};
        // сначала ищем пары
        for(int i = 0; i < 5; i++){
            for(int j = i + 1; j < 5; j++){
                
                if((hand[i] & 0xFF) == (hand[j] & 0xFF)){
                    
                    if(onePair){
                        if((i == pairIndex[0]
                          || (oneMorePair && i == pair2Index[1]))){
                          // three of a kind
                            tripleset[0] = pairIndex[0];
                            tripleset[1] = pairIndex[1];
                            tripleset[2] = j;
                            // пара вошла в тройку
                            if(oneMorePair){
                                pair2Index[0] = 0;
                                pair2Index[1] = 0;
                                oneMorePair = false;
                            }else{
                                pairIndex[0] = 0;
                                pairIndex[1] = 0;
                                onePair = false;
                            }
                            threeOfAKind = true;
                            // Kicker
                            int kicker = higherHighCard(hand[i], hand[j]);
                            higherHighCard(hand[tripleset[0]], kicker);
                            break;   
                        }
                        
                        // вторая пара, если ее карты не входят в тройку
                        if(i != tripleset[1] && j != tripleset[2]){
                            oneMorePair = true;
                            pair2Index[0] = i;
                            pair2Index[1] = j;
                            higherCard(higherHighCard(hand[i], hand[j]),
                                       pairValueBiggest);
                        }
                        break;
                        
                    }
                    // A match whose second card is already in the triple is not counted as a new
                    // pair.
                    if(threeOfAKind
                      && (tripleset[0] == j
                      || tripleset[1] == j
                      || tripleset[2] == j)){
                        break;
                    }
                    pairIndex[0] = i;
                    pairIndex[1] = j;
                    pairValueBiggest = higherHighCard(hand[i], hand[j]);
                    onePair = true;
                }
            }
            // обработка двупар
            if(onePair && threeOfAKind && oneMorePair){
                oneMorePair = false;
            }
        }
        // Straights are tested only when no pair is recorded, on values sorted ascending with the
        // suit masked off.
        if(onePair == false){
            int[] o = new int[5];
            for(int i = 0; i < 5; i++){
                o[i] = hand[i];
                // только достоинство, без масти
                o[i] &= 0x00FF;
            }
            for(int i = 0; i < 5; i++){
                for(int j = i + 1; j < 5; j++){
                    if(o[i] > o[j]){
                        int temp = o[i];
                        o[i] = o[j];
                        o[j] = temp;
                    }
                }
            }
            // The ace also counts low: A-2-3-4-5 is a straight, but not a royal one.
            if(o[3] == 5 && o[4] == ACE){
                straight = true;
            }
            
            // достоинства идут подряд
            if(++o[0] == o[1]
              && ++o[1] == o[2]
              && ++o[2] == o[3]
              && ++o[3] == o[4]){
                straight = true;
                if(o[4] == ACE){
                    royal = true;
                }
                
            }
        }
        // The flush test is skipped only when both a pair and a triple are set, that is, for a
        // full house.
        if((onePair == false || threeOfAKind == false)
          && (hand[0] & 0xFF00) == (hand[1] & 0xFF00)
          && (hand[1] & 0xFF00) == (hand[2] & 0xFF00)
          && (hand[2] & 0xFF00) == (hand[3] & 0xFF00)
          && (hand[3] & 0xFF00) == (hand[4] & 0xFF00)){
            flush = true;
        }
        // Looks for a fourth card with the triple's value among the two slots outside it. K K K K
        // 5 also sets onePair and threeOfAKind, so it reads as a full house until the fourOfAKind
        // assignment below replaces that rank.
        if(threeOfAKind && !oneMorePair){
            // четверка
            for(int i = 0; i < 5; i++){
                if(i == tripleset[0]
                  || i == tripleset[1]
                  || i == tripleset[2]) continue;
                if((hand[i] & 0x00FF) == (hand[tripleset[0]] & 0x00FF)){
                    fourOfAKind = true;
                    break;
                }
            }
        }
        // Only the first recorded pair is checked against JACK (11): a pair of jacks gives 1, and
        // a pair of tens leaves 0 unless a later rank applies.
        if(onePair
          && (hand[pairIndex[0]] & 0x00FF) >= JACK){
            rank = rankJacksOrBetter;
        }
        if(oneMorePair) rank = rankTwoPair;
        if(threeOfAKind) rank = rankThreeOfAKind;
        if(straight) rank = rankStraight;
        if(flush) rank = rankFlush;
        if(onePair && threeOfAKind){
            rank = rankFullHouse;
        }
        if(fourOfAKind){
            rank = rankFourOfAKind;
        }
        if(straight && flush){
            rank = rankStraightFlush;
        }
        if(straight && flush){
            if(royal){
                rank = rankRoyalFlush;
            }
        }
        return rank;
    }// evaluateHand()
    
}
