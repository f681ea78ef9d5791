/*
 * Parses a decimal string into a double by hand: the constructor lowercases and trims the text
 * once, then parse() accumulates every mantissa digit into an integer-valued double, counts digits
 * after the dot into a divisor, applies the exponent as a power of ten and divides last. The words
 * nan and infinity, with an optional sign on infinity, are recognised only when a non-digit stops
 * the mantissa scan.
 */
package com.melrarex.misc;

/**
 * Parser for double values.
 * 
 * Format-String:
 * 
 * <pre>
Sign   RawIntegrPart | . |   FractionalPart | e |  SignExp |  Exponent |
(-)    (0|[1-9][0-9]* ) |...| [0-9]*          |  e|(-)/(+)   | [0-9]*    |
 * </pre>
 * 
 * Exemplary Strings:
 * <ul>
 * <li>34 = 34</li>
 * <li>34.4 = 34.4</li>
 * <li>-77.44e-2 = -77.44e-2</li>
 * <li>-.31E+2 = -0.31E2</li>
 * </ul>
 */
public class SimpleDoubleParser {
    final char[] strArr;
    
    public SimpleDoubleParser(String pStr){
        strArr = pStr.toLowerCase().trim().toCharArray();
    }
    
    public final double parse(){
        int i=0;
        double d = 0.0;
        double div = 1.0;
        boolean hadDot = false;
        boolean negativ = false;
        char c = '\0'; // last character read from the mantissa
        int len = strArr.length;
        
        // loop through numbers, find termination
        for (;i<len; i++){
            c = strArr[i];
            // Leaving c as 'e' makes the exponent branch below run.
            if (c == 'e'){break;}
            else if ( c == '-' && i == 0 ){ // must be first element in string
               negativ = true;
            }
            else if( c == '.'){ 
                hadDot = true;
            }
            else if(!( c>= '0'  && c <= '9')){
                String str =String.valueOf(strArr);
                if (str.equals("nan")){
                    return Double.NaN;
                } else if (str.equals("+infinity") || str.equals("infinity")){
                    return Double.POSITIVE_INFINITY;                    
                } else if (str.equals("-infinity")){
                    return Double.NEGATIVE_INFINITY;                                        
                } else {
                    throw new NumberFormatException("Parse error for: " + str);
                }
            }
            else {
                // Digits on both sides of the dot go into d; for "34.4" d ends at 344 and div at
                // 10, giving 34.4 after the final division.
                d = d*10 + ( c - '0');
                if (hadDot){
                    div*=10; // factor to divide generated doubles
                }
            }
        }
        
        int e10 = 0;
        int posDia10 = 0; 
        if (c == 'e'){
            // loop exponent
            for (i++;i<len;i++){
                char expChar = strArr[i];
                // Whitespace after the exponent digits ends the exponent scan.
                if (expChar == ' ' || expChar == '\t') {
                    break;
                } else if(expChar == '-'){
                    posDia10=1;
                } else if (expChar == '+'){
                    // nop
                } else {
                    e10 = e10 * 10 + (expChar - '0');                    
                }
            }
            
            if (posDia10 == 1){
                e10 = -e10;
            }
            // The exponent applies before the division: for "-77.44e-2", d is 7744, times 10^-2
            // gives 77.44, negation gives -77.44, and dividing by div 100 yields -0.7744.
            d *= Math.pow(10, e10);
        }
        
        if (negativ == true){
            d= -d;
        }
        d = d/div;
        
        // Only an empty string leaves i at 0 here; any non-empty input has advanced i, even one
        // starting with 'e'.
        if (i == 0){
            throw new NumberFormatException("Parse error for: " + String.valueOf(strArr));
        } else {
            return d;
        }
    }    
}
