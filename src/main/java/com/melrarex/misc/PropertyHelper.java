package com.melrarex.misc;

/**
 * Helper functions to query values from the system properties.
 */
public class PropertyHelper {
    
    /**
     * Returns <code>property</code> as a long. If property is not set returns
     * <code>defaultValue</code>, the return value is bounded to 
     * <code>min</code> and <code>max</code> (property value, not 
     * <code>defaultValue</code>). If <code>property</code> does not represent
     * a long, <code>defaultValue</code> is returned.
     * 
     * @param key property name
     * @param defaultValue default value
     * @param min lower bound
     * @param max upper bound
     * 
     * @return <code>property</code> value as long.
     */
    public static long getLong(String key, long defaultValue, long min, long max){
        final String value = System.getProperty(key);
        if (value == null){
            return defaultValue;
        } else {
            try {
                // The parse is delegated to StringUtils.parseLong; its NumberFormatException falls
                // back to defaultValue.
                long ret = StringUtils.parseLong(value); 
                // Only a parsed value is clamped; defaultValue is returned as is, even when it
                // lies outside [min, max].
                if (ret < min){
                    ret = min;
                } else if (ret > max){
                    ret = max;
                }
                return ret;
            } catch (NumberFormatException x){
                return defaultValue;
            }
        }
    }
    
    /**
     * Returns <code>property</code> as a long. If property is not set returns
     * <code>defaultValue</code>. If <code>property</code> does not represent
     * a long, <code>defaultValue</code> is returned.
     * 
     * @param key property name
     * @param defaultValue default value
     * @return <code>property</code> value as long.
     */
    public static long getLong(String key, long defaultValue){
        return getLong(key, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
    }
    
    
    /**
     * Returns <code>property</code> as a long. 
     * 
     * @param key property name
     * @return <code>property</code> value as long
     * @throws RuntimeException if the property is not set
     * @throws NumberFormatException if <code>property</code> does not represent
     * a long.
     */
    public static long getLong(String key){
        final String str = System.getProperty(key);
        if (str == null){
            throw new RuntimeException("Missing property: " + key);
        } else {
            return StringUtils.parseLong(str);
        }
    }
    

    /**
     * Returns <code>property</code> as a double. If property is not set returns
     * <code>defaultValue</code>, the return value is bounded to 
     * <code>min</code> and <code>max</code> (property value, not 
     * <code>defaultValue</code>). If <code>property</code> does not represent
     * a double, <code>defaultValue</code> is returned.
     * 
     * @param key property name
     * @param defaultValue default value
     * @param min lower bound
     * @param max upper bound
     * 
     * @return <code>property</code> value as double.
     */
    public static double getDouble(String key, double defaultValue, double min, double max){
        final String value = System.getProperty(key);
        if (value == null){
            return defaultValue;
        } else {
            try {
                double ret = Double.parseDouble(value); 
                // NaN fails both comparisons, so a "NaN" property passes through unclamped.
                if (ret < min){
                    ret = min;
                } else if (ret > max){
                    ret = max;
                }
                return ret;
            } catch (NumberFormatException x){
                return defaultValue;
            }
        }
    }

    /**
     * Returns <code>property</code> as a floating point value 
     * (<code>double</code>). If 
     * <ul> 
     * <li> property is not set or </li>
     * <li> <code>property</code>  does not represent a 
     * floating point value </li>
     * </ul>
     * <code>defaultValue</code> is returned. Otherwise the
     * <code>property</code> value is returned.
     * 
     * Useful for optional configuration parameters.    
     * 
     * @param property property name
     * @param defaultValue default value
     * 
     * @return <code>property</code> value as floating point
     * value or <code>defaultValue</code> 
     * 
     * @see #getDouble(String)
     */    
     public  static double getDouble(String property, double defaultValue) {
         String propertyValue = System.getProperty(property);
         if (propertyValue == null) {
             return defaultValue;
         }
         try {
            return Double.parseDouble(propertyValue);             
        } catch (NumberFormatException e) {
            return defaultValue;
        }        
    }
    
    /**
     * Returns <code>property</code> as a floating point value. 
     * 
     * @param key property name
     * @return <code>property</code> value as floating point value
     * @throws RuntimeException if the property is not set
     * @throws NumberFormatException if <code>property</code> does not represent
     * a double.
     */
    public static double getDouble(String key){
        final String str = System.getProperty(key);
        if (str == null){
            throw new RuntimeException("Missing property: " + key);
        }
        else {
            return Double.parseDouble(str);
        }
    }

    /**
     * Returns <code>property</code> as an int. If property is not set returns
     * <code>defaultValue</code>, the return value is bounded to 
     * <code>min</code> and <code>max</code> (property value, not 
     * <code>defaultValue</code>). If <code>property</code> does not represent
     * an int, <code>defaultValue</code> is returned.
     * 
     * @param key property name
     * @param defaultValue default value
     * @param min lower bound
     * @param max upper bound
     * 
     * @return <code>property</code> value as int.
     * 
     * @see Integer#decode(String)
     */
    public static int getInt(String key, int defaultValue, int min, int max){
        final String value = System.getProperty(key);
        if (value == null){
            return defaultValue;
        } else {
            try {
                // Integer.decode accepts "0x", "#" and leading-zero octal forms, so "010" reads as
                // 8, unlike getLong.
                int ret = Integer.decode(value); 
                if (ret < min){
                    ret = min;
                } else if (ret > max){
                    ret = max;
                }
                return ret;
            } catch (NumberFormatException x){
                return defaultValue;
            }
        }
    }
    
    /**
     * Returns <code>property</code> as an int. If property is not set returns
     * <code>defaultValue</code>. If <code>property</code> does not represent
     * an int, <code>defaultValue</code> is returned.
     * 
     * @param key property name
     * @param defaultValue default value
     * @return <code>property</code> value as int.
     * 
     * @see Integer#decode(String)
     */
    public static int getInt(String key, int defaultValue){
        return getInt(key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
    
    
    /**
     * Returns <code>property</code> as an int.
     * 
     * @param key property name
     * @return <code>property</code> value as int.
     * @throws RuntimeException if the property is not set
     * @throws NumberFormatException if <code>property</code> does not represent
     * an int.
     * @see Integer#decode(String)
     */
    public static int getInt(String key){
        final String str = System.getProperty(key);
        if (str == null){
            throw new RuntimeException("Missing property: " + key);
        } else {
            return Integer.decode(str);
        }
    }

    /**
     * Returns <code>property</code> as a boolean. If the property is not set or
     * does't represent a boolean <code>defaultValue</code> is returned.
     * 
     * @param key name of the property
     * @param defaultValue the default value
     * 
     * @return the property a boolean or the default value
     */
    public static boolean getBool(String key, boolean defaultValue){
        final String value = System.getProperty(key);
        if (value != null){
            // Only "true" and "false" (in any case) count; other text falls back to the default.
            if (value.equalsIgnoreCase("true")){
                return true;
            } else if (value.equalsIgnoreCase("false")){
                return false;
            } 
        }
        return defaultValue;
    }

    /**
     * Returns <code>property</code> as a boolean.
     * 
     * @param key the name of the property
     * 
     * @return the property a boolean
     * 
     * @throws RuntimeException
     *             if the property does not exist or if the value of the
     *             property does not represent a boolean.
     */
    public static boolean getBool(String key){
        final String value = System.getProperty(key);
        if (value != null){
            if (value.equalsIgnoreCase("true")){
                return true;
            } else if (value.equalsIgnoreCase("false")){
                return false;
            }
            throw new RuntimeException("Invalid boolean property: " + key + "=" + value);
        }
        throw new RuntimeException("Missing property: " + key);
    }
    
    /**
     * Returns property as string. If the property is not set the
     * default value is returned.
     * @param key property key
     * @param defaultValue value to return if property is not set.
     * @return property value as string
     */
    public static String getString(String key, String defaultValue){
        final String ret = System.getProperty(key);
        if (ret == null){
            return defaultValue;
        } else {
            return ret;
        }
    }

    /**
     * Returns the value that is associated with <code>key</code>.
     * 
     * @param key the key to look up
     * @return property value
     * @throws RuntimeException if the key is not set
     */
    public static String getString(String key){
        final String str = System.getProperty(key);
        if (str == null){
            throw new RuntimeException("Missing property: " + key);
        } else {
            return str;
        }
    }
    
    /**
     * Makes a property key of the form <code>prefix.id.postfix</code>.
     * 
     * @param prefix key prefix
     * @param id index number
     * @param postfix key postfix
     * @return property key
     */
    public static String makeKey(String prefix, int id, String postfix){
        // One dot is added between the parts unless the part already has one. Example: ("a", 3,
        // "b") and ("a.", 3, ".b") both give "a.3.b".
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        if (!prefix.endsWith(".")){
            sb.append('.');
        }
        sb.append(id);
        if (!postfix.startsWith(".")){
            sb.append('.');
        }
        sb.append(postfix);
        return sb.toString();
    }
}
