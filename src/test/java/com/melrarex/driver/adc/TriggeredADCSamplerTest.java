/*
 * Feeds TriggeredADCSampler from a proxy ADC and checks how trigger rounds fill the sample buffer,
 * when HALF_FULL and FULL reach the listener, and how the offset wraps and resets. The proxy
 * answers only getChannelCount and getValues; any other ADC call throws.
 */
package com.melrarex.driver.adc;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TriggeredADCSamplerTest {

    @Test
    public void roundsFillTheBufferAndNotifyHalfAndFull() throws Exception {
        final int[] round = { 0 };
        // a caller's ADC: four channels, each reads channel * 100 + round
        ADC adc = (ADC) Proxy.newProxyInstance(ADC.class.getClassLoader(), new Class<?>[] { ADC.class },
                (proxy, m, a) -> {
                    // A channel count of 4 is what makes channel 4 invalid further down.
                    if (m.getName().equals("getChannelCount")) {
                        return 4;
                    }
                    if (m.getName().equals("getValues")) {
                        short[] ch = (short[]) a[0], buf = (short[]) a[1];
                        for (int i = 0; i < ch.length; i++) {
                            // In round 0, channel 1 reads 100 and channel 3 reads 300; writing
                            // starts at the offset passed in a[2].
                            buf[(Integer) a[2] + i] = (short) (ch[i] * 100 + round[0]);
                        }
                        round[0]++;
                        return null;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
        final List<Integer> events = new ArrayList<Integer>();
        TriggeredADCSampler sampler = new TriggeredADCSampler(new ADCChannelList(adc, new short[] { 1, 3 }),
                new short[9], events::add);
        for (int i = 0; i < 4; i++) {
            sampler.trigger();
        }
        assertEquals(List.of(ADCSamplerListener.HALF_FULL, ADCSamplerListener.FULL), events);
        // Each round stores two channels into 9 slots, so four rounds fill 8 slots and the last
        // slot stays 0 because another whole round would not fit.
        assertArrayEquals(new short[] { 100, 300, 101, 301, 102, 302, 103, 303, 0 }, sampler.getBuffer());
        sampler.trigger();
        // The fifth round wrapped to the start and wrote slots 0 and 1, which leaves the offset at
        // 2.
        assertEquals(2, sampler.getOffset());
        sampler.reset();
        assertEquals(0, sampler.getOffset());

        // three rounds: the half mark falls after the first whole round
        events.clear();
        sampler = new TriggeredADCSampler(new ADCChannelList(adc, new short[] { 1, 3 }), new short[6],
                events::add);
        for (int i = 0; i < 3; i++) {
            sampler.trigger();
        }
        assertEquals(List.of(ADCSamplerListener.HALF_FULL, ADCSamplerListener.FULL), events);
        try {
            // This ADC's channels run from 0 to 3, so 4 is refused.
            new ADCChannelList(adc, new short[] { 4 });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
