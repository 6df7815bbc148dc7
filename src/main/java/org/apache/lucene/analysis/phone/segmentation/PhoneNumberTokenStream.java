/*
 * Turns one phone number string into a sequence of tokens written into attributes shared with the
 * tokenizer that owns it. After reset the state is IDLE, and the first call emits the number as
 * given. Later calls emit digit-only prefixes of growing length, from 3 up to 15 digits. When the
 * number parsed with a leading plus sign, prefixes of its national form follow, from full length
 * down to 3, and then the stream reports false. Every token starts at the base offset and ends
 * just past the input character holding its last digit.
 */
package org.apache.lucene.analysis.phone.segmentation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.function.IntUnaryOperator;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class PhoneNumberTokenStream {

    private enum State {
        IDLE,
        NORMALIZED_NUMBER_PROCESSING,
        NATIONAL_NUMBER_PROCESSING,
        FINAL 
    }
    
    private String originalNumber;
    private String normalizedNumber;
    private String nationalNumber;
    /**
     * Start of the number in the tokenizer's input, added to every offset before correction.
     */
    private int baseOffset;
    private CharTermAttribute termAtt;
    private OffsetAttribute offsetAtt;
    private IntUnaryOperator correctOffset;
    private State state;

    /**
     * Bounds on prefix length; a number with fewer than 3 digits yields only the raw token.
     */
    private static final int MIN_NGRAM_SIZE = 3;
    private static final int MAX_NGRAM_SIZE = 15;
   
    /**
     * Position just past the last matched digit in originalNumber; each step searches on from
     * here, so it carries state between calls.
     */
    private int endOffset;
    private int ngramSize;
    private int maxNgramSize;

    public PhoneNumberTokenStream(CharTermAttribute _termAtt, OffsetAttribute _offsetAtt, IntUnaryOperator _correctOffset) {
        termAtt = _termAtt;
        offsetAtt = _offsetAtt;
        correctOffset = _correctOffset;
        // Until reset is called, incrementToken reports false.
        state = State.FINAL;
    }

    public boolean incrementToken() {
        switch (state) {
        case IDLE:
            return parseOriginalNumber();
        case NORMALIZED_NUMBER_PROCESSING:
            return incrementNormalizedNumberToken();
        case NATIONAL_NUMBER_PROCESSING:
            return incrementNationalNumberToken();
        default: 
            return false;
        }
    }

    private void addAttributes(String token, int start, int end) {
        termAtt.append(token);
        offsetAtt.setOffset(correctOffset.applyAsInt(baseOffset + start), correctOffset.applyAsInt(baseOffset + end)); 
    }

    private boolean parseOriginalNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        normalizedNumber = PhoneNumberUtil.normalizeDigitsOnly(originalNumber);
        try {
            // A parse failure only skips the national form; the national number stays empty unless
            // the country code came from a leading plus sign.
            Phonenumber.PhoneNumber number = phoneUtil.parse(originalNumber, "ZZ");
            if (number.hasCountryCode() && number.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITH_PLUS_SIGN) {
                String rawNationalNumber = String.valueOf(number.getNationalNumber());
                if (normalizedNumber.endsWith(rawNationalNumber)) {
                    nationalNumber = PhoneNumberUtil.normalizeDigitsOnly(
                        phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                }
            }
        } catch (NumberParseException e) {
            //no parsing → no national number. Still, we index it raw.
        }

        this.addAttributes(originalNumber, 0, originalNumber.length());

        if (normalizedNumber.length() >= MIN_NGRAM_SIZE) {
            this.transitionToNormalizedNumberProcessingState();
        } else {
            this.transitionToFinalState();
        }
        return true;
    }

    private void transitionToNormalizedNumberProcessingState() {
        maxNgramSize = Math.min(normalizedNumber.length(), MAX_NGRAM_SIZE);
        ngramSize = MIN_NGRAM_SIZE;
        endOffset = 0;
        
        // Places endOffset past the first two digits so the first n-gram's search for its third
        // digit starts after them. For "+1 (555) 123" (digits 1555123) the loop finds 1 at 1 and 5
        // at 4, leaving endOffset 5, and the first call then finds the next 5 at 5 and emits "155"
        // with offsets 0–6.
        for (int i = 0; i < ngramSize - 1; ++i) {
            endOffset = 1 + originalNumber.indexOf(normalizedNumber.codePointAt(i), endOffset);
        }
        state = State.NORMALIZED_NUMBER_PROCESSING;
    }

    private boolean incrementNormalizedNumberToken() {
        if (ngramSize <= maxNgramSize) {
            String token = normalizedNumber.substring(0, ngramSize);
            endOffset =  1 + originalNumber.indexOf(normalizedNumber.codePointAt(ngramSize - 1), endOffset); //ngramSize - 1 is the index of the token's last digit, searched forward in the original number
            addAttributes(token, 0, endOffset);
            ++ngramSize;
            return true;
        } else if (!nationalNumber.isEmpty()) { //add augmented grams from the national number
            this.transitionToNationalNumberProcessingState();
            // Emits the first national prefix at once, so this call still returns a token.
            return this.incrementNationalNumberToken();
        } else {
            this.transitionToFinalState();
            return false;
        }
    }

    private void transitionToNationalNumberProcessingState() {
        ngramSize = nationalNumber.length();
        endOffset = originalNumber.length() + 1; //search backwards from the end of the original number
        state = State.NATIONAL_NUMBER_PROCESSING;
    }

    private boolean incrementNationalNumberToken() {
        if (ngramSize >= MIN_NGRAM_SIZE) {
            String token = nationalNumber.substring(0, ngramSize);
            // Each prefix is one digit shorter, so its last digit is sought before the previous
            // match; endOffset - 2 starts just left of that match.
            endOffset =  1 + originalNumber.lastIndexOf(nationalNumber.codePointAt(ngramSize - 1), endOffset - 2); //ngramSize - 1 is the index of the token's last digit, searched backward in the original number
            addAttributes(token, 0, endOffset);
            --ngramSize;
            return true;
        } else {
            this.transitionToFinalState();
            return false;
        }
    }

    private void transitionToFinalState() {
        state = State.FINAL;
    }

    /**
     * Sets the number to be parsed, and resets the state.
     *
     * @param input the number to be parsed
     * @param offsetBy offset added to all produced token offsets
     */
    public void reset(String input, int offsetBy) {
        originalNumber = input;
        normalizedNumber = "";
        // An empty national number makes the stream skip the national phase after the digit-only
        // prefixes.
        nationalNumber = "";
        baseOffset = offsetBy;
        state = State.IDLE;
    }
}
