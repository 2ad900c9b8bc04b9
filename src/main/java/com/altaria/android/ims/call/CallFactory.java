/*
 * Defines twelve inner classes, ten of which expose int-returning methods that each either return
 * the literal -1 or throw a NullPointerException through throw null, plus one accessor per class
 * on the outer type. No type declares a field, so nothing is shared between calls and each method
 * gives the same outcome whatever the order or number of calls. Of the accessors, only callBuilder
 * returns normally. The rest throw, so instances of the other types can only be made with the
 * qualified form factory.new VideoFlags(). Being inner, not static, each nested instance keeps a
 * hidden reference to the CallFactory that created it.
 */
package com.altaria.android.ims.call;

/** Groups of integer values; unfilled entries throw, entries without a value return -1. */
public class CallFactory
{
    /**
     * Sets nothing, because neither CallFactory nor any nested type has a field. Its instance
     * serves as the enclosing object that each inner-class construction needs, as in new
     * CallFactory().new AudioFlags(), and as the receiver for the twelve accessors at the end of
     * the class.
     */
    public CallFactory()
    {

    }

    /**
     * Groups 140 numbered accessors, videoFlag1 to videoFlag140, with no gap in the numbering, and
     * each one throws, so no call on this type yields an int. Only the implicit no-argument
     * constructor exists. Because the class is inner, it can only be built through an enclosing
     * CallFactory, and videoFlags() throws instead of returning one.
     */
    public class VideoFlags
    {
        /**
         * throw null makes the runtime raise a NullPointerException at this statement, so the int
         * return is never reached. The exception is unchecked, which is why no throws clause is
         * needed and why callers compile without a try block even though the call never completes.
         */
        public int videoFlag1()
        {
            throw null;
        }

        /**
         * Identical in effect to videoFlag1. The throw is the sole statement, so the top stack
         * frame of the resulting exception names this method, which lets a trace show which of the
         * 140 entries was read.
         */
        public int videoFlag2()
        {
            throw null;
        }

        public int videoFlag3()
        {
            throw null;
        }

        public int videoFlag4()
        {
            throw null;
        }

        public int videoFlag5()
        {
            throw null;
        }

        public int videoFlag6()
        {
            throw null;
        }

        public int videoFlag7()
        {
            throw null;
        }

        public int videoFlag8()
        {
            throw null;
        }

        public int videoFlag9()
        {
            throw null;
        }

        public int videoFlag10()
        {
            throw null;
        }

        public int videoFlag11()
        {
            throw null;
        }

        public int videoFlag12()
        {
            throw null;
        }

        public int videoFlag13()
        {
            throw null;
        }

        public int videoFlag14()
        {
            throw null;
        }

        public int videoFlag15()
        {
            throw null;
        }

        public int videoFlag16()
        {
            throw null;
        }

        public int videoFlag17()
        {
            throw null;
        }

        public int videoFlag18()
        {
            throw null;
        }

        public int videoFlag19()
        {
            throw null;
        }

        public int videoFlag20()
        {
            throw null;
        }

        public int videoFlag21()
        {
            throw null;
        }

        public int videoFlag22()
        {
            throw null;
        }

        public int videoFlag23()
        {
            throw null;
        }

        public int videoFlag24()
        {
            throw null;
        }

        public int videoFlag25()
        {
            throw null;
        }

        public int videoFlag26()
        {
            throw null;
        }

        public int videoFlag27()
        {
            throw null;
        }

        public int videoFlag28()
        {
            throw null;
        }

        public int videoFlag29()
        {
            throw null;
        }

        public int videoFlag30()
        {
            throw null;
        }

        public int videoFlag31()
        {
            throw null;
        }

        public int videoFlag32()
        {
            throw null;
        }

        public int videoFlag33()
        {
            throw null;
        }

        public int videoFlag34()
        {
            throw null;
        }

        /**
         * A caller that wants a fallback has to catch the exception itself. For example, int f;
         * try { f = flags.videoFlag35(); } catch (NullPointerException e) { f = 0; } ends with f
         * equal to 0 on every run, since this body has no path that returns.
         */
        public int videoFlag35()
        {
            throw null;
        }

        public int videoFlag36()
        {
            throw null;
        }

        public int videoFlag37()
        {
            throw null;
        }

        public int videoFlag38()
        {
            throw null;
        }

        public int videoFlag39()
        {
            throw null;
        }

        public int videoFlag40()
        {
            throw null;
        }

        public int videoFlag41()
        {
            throw null;
        }

        public int videoFlag42()
        {
            throw null;
        }

        public int videoFlag43()
        {
            throw null;
        }

        public int videoFlag44()
        {
            throw null;
        }

        public int videoFlag45()
        {
            throw null;
        }

        public int videoFlag46()
        {
            throw null;
        }

        public int videoFlag47()
        {
            throw null;
        }

        public int videoFlag48()
        {
            throw null;
        }

        public int videoFlag49()
        {
            throw null;
        }

        public int videoFlag50()
        {
            throw null;
        }

        public int videoFlag51()
        {
            throw null;
        }

        public int videoFlag52()
        {
            throw null;
        }

        public int videoFlag53()
        {
            throw null;
        }

        public int videoFlag54()
        {
            throw null;
        }

        public int videoFlag55()
        {
            throw null;
        }

        public int videoFlag56()
        {
            throw null;
        }

        public int videoFlag57()
        {
            throw null;
        }

        public int videoFlag58()
        {
            throw null;
        }

        public int videoFlag59()
        {
            throw null;
        }

        public int videoFlag60()
        {
            throw null;
        }

        public int videoFlag61()
        {
            throw null;
        }

        public int videoFlag62()
        {
            throw null;
        }

        public int videoFlag63()
        {
            throw null;
        }

        public int videoFlag64()
        {
            throw null;
        }

        public int videoFlag65()
        {
            throw null;
        }

        public int videoFlag66()
        {
            throw null;
        }

        public int videoFlag67()
        {
            throw null;
        }

        public int videoFlag68()
        {
            throw null;
        }

        public int videoFlag69()
        {
            throw null;
        }

        /**
         * Sits at the midpoint of the 140 entries. No field or counter links it to its neighbours,
         * so calling videoFlag69 first, or calling this one twice, does not change the outcome,
         * which is the same exception each time.
         */
        public int videoFlag70()
        {
            throw null;
        }

        public int videoFlag71()
        {
            throw null;
        }

        public int videoFlag72()
        {
            throw null;
        }

        public int videoFlag73()
        {
            throw null;
        }

        public int videoFlag74()
        {
            throw null;
        }

        public int videoFlag75()
        {
            throw null;
        }

        public int videoFlag76()
        {
            throw null;
        }

        public int videoFlag77()
        {
            throw null;
        }

        public int videoFlag78()
        {
            throw null;
        }

        public int videoFlag79()
        {
            throw null;
        }

        public int videoFlag80()
        {
            throw null;
        }

        public int videoFlag81()
        {
            throw null;
        }

        public int videoFlag82()
        {
            throw null;
        }

        public int videoFlag83()
        {
            throw null;
        }

        public int videoFlag84()
        {
            throw null;
        }

        public int videoFlag85()
        {
            throw null;
        }

        public int videoFlag86()
        {
            throw null;
        }

        public int videoFlag87()
        {
            throw null;
        }

        public int videoFlag88()
        {
            throw null;
        }

        public int videoFlag89()
        {
            throw null;
        }

        public int videoFlag90()
        {
            throw null;
        }

        public int videoFlag91()
        {
            throw null;
        }

        public int videoFlag92()
        {
            throw null;
        }

        public int videoFlag93()
        {
            throw null;
        }

        public int videoFlag94()
        {
            throw null;
        }

        public int videoFlag95()
        {
            throw null;
        }

        public int videoFlag96()
        {
            throw null;
        }

        public int videoFlag97()
        {
            throw null;
        }

        public int videoFlag98()
        {
            throw null;
        }

        public int videoFlag99()
        {
            throw null;
        }

        public int videoFlag100()
        {
            throw null;
        }

        public int videoFlag101()
        {
            throw null;
        }

        public int videoFlag102()
        {
            throw null;
        }

        public int videoFlag103()
        {
            throw null;
        }

        public int videoFlag104()
        {
            throw null;
        }

        public int videoFlag105()
        {
            throw null;
        }

        public int videoFlag106()
        {
            throw null;
        }

        public int videoFlag107()
        {
            throw null;
        }

        public int videoFlag108()
        {
            throw null;
        }

        public int videoFlag109()
        {
            throw null;
        }

        public int videoFlag110()
        {
            throw null;
        }

        public int videoFlag111()
        {
            throw null;
        }

        public int videoFlag112()
        {
            throw null;
        }

        public int videoFlag113()
        {
            throw null;
        }

        public int videoFlag114()
        {
            throw null;
        }

        public int videoFlag115()
        {
            throw null;
        }

        public int videoFlag116()
        {
            throw null;
        }

        public int videoFlag117()
        {
            throw null;
        }

        public int videoFlag118()
        {
            throw null;
        }

        public int videoFlag119()
        {
            throw null;
        }

        public int videoFlag120()
        {
            throw null;
        }

        public int videoFlag121()
        {
            throw null;
        }

        public int videoFlag122()
        {
            throw null;
        }

        public int videoFlag123()
        {
            throw null;
        }

        public int videoFlag124()
        {
            throw null;
        }

        public int videoFlag125()
        {
            throw null;
        }

        public int videoFlag126()
        {
            throw null;
        }

        public int videoFlag127()
        {
            throw null;
        }

        public int videoFlag128()
        {
            throw null;
        }

        public int videoFlag129()
        {
            throw null;
        }

        public int videoFlag130()
        {
            throw null;
        }

        public int videoFlag131()
        {
            throw null;
        }

        public int videoFlag132()
        {
            throw null;
        }

        public int videoFlag133()
        {
            throw null;
        }

        public int videoFlag134()
        {
            throw null;
        }

        public int videoFlag135()
        {
            throw null;
        }

        public int videoFlag136()
        {
            throw null;
        }

        public int videoFlag137()
        {
            throw null;
        }

        public int videoFlag138()
        {
            throw null;
        }

        public int videoFlag139()
        {
            throw null;
        }

        /**
         * Ends the numbered series. Because the names run from 1 to 140 without a gap, a caller
         * looking methods up by name with getMethod("videoFlag" + i) for i from 1 to 140 finds
         * each one, and Method.invoke wraps the thrown NullPointerException in an
         * InvocationTargetException.
         */
        public int videoFlag140()
        {
            throw null;
        }
    }

    /**
     * Three accessors, audioFlag1 to audioFlag3, each throwing like those in VideoFlags. The two
     * classes share no supertype besides Object, so code cannot treat an AudioFlags as a
     * VideoFlags or reach these methods through one.
     */
    public class AudioFlags
    {
        /**
         * Throws a NullPointerException through throw null. With no field read and no argument,
         * nothing a caller does beforehand changes that.
         */
        public int audioFlag1()
        {
            throw null;
        }

        public int audioFlag2()
        {
            throw null;
        }

        /**
         * Last of the three audio entries. A loop calling audioFlag1 to audioFlag3 in one try
         * block stops at the first call, so the later two are reached only if each call has its
         * own try block.
         */
        public int audioFlag3()
        {
            throw null;
        }
    }

    /**
     * Has an empty body, so an instance carries no data and offers only what Object gives plus the
     * hidden link to its enclosing CallFactory. It is the one nested type that an accessor
     * actually constructs, in callBuilder().
     */
    public class CallBuilder
    {

    }

    /**
     * Empty like CallBuilder, but callListener() throws rather than constructing it, so code
     * needing one must write factory.new CallListener() directly.
     */
    public class CallListener
    {

    }

    /**
     * Wraps a single accessor, probe, which throws. There is no state that a probe call could read
     * or change.
     */
    public class CallProbe
    {
        /**
         * Never returns, because throw null raises a NullPointerException, so its int result type
         * is only a declaration. callProbe() throws too, so reaching this line requires
         * factory.new CallProbe().probe(), which then fails here rather than in the accessor.
         */
        public int probe()
        {
            throw null;
        }
    }

    /**
     * Same shape as CallProbe, with one accessor, monitor. The two types are unrelated, so neither
     * can stand in for the other.
     */
    public class CallMonitor
    {
        /**
         * Throws a NullPointerException at once and leaves nothing behind, so repeated calls
         * behave identically.
         */
        public int monitor()
        {
            throw null;
        }
    }

    /**
     * Fifty accessors, value1 to value50, and all of them throw. Unlike BasicValueTable,
     * ExtendedValueTable, LargeValueTable and MixedValueTable, it has no entry that returns -1, so
     * no call on it completes normally.
     */
    public class ValueTable
    {
        /**
         * throw null produces a NullPointerException before any value exists. Code that stores the
         * result, e.g. int v = table.value1(), therefore never assigns v and jumps to the nearest
         * enclosing handler.
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        public int value5()
        {
            throw null;
        }

        public int value6()
        {
            throw null;
        }

        public int value7()
        {
            throw null;
        }

        public int value8()
        {
            throw null;
        }

        public int value9()
        {
            throw null;
        }

        public int value10()
        {
            throw null;
        }

        public int value11()
        {
            throw null;
        }

        public int value12()
        {
            throw null;
        }

        public int value13()
        {
            throw null;
        }

        public int value14()
        {
            throw null;
        }

        public int value15()
        {
            throw null;
        }

        public int value16()
        {
            throw null;
        }

        public int value17()
        {
            throw null;
        }

        public int value18()
        {
            throw null;
        }

        public int value19()
        {
            throw null;
        }

        public int value20()
        {
            throw null;
        }

        public int value21()
        {
            throw null;
        }

        public int value22()
        {
            throw null;
        }

        public int value23()
        {
            throw null;
        }

        public int value24()
        {
            throw null;
        }

        /**
         * Shares its name with value25 in the other tables but not its class. The methods are
         * unrelated by override or interface, so a call resolves only by the static type of the
         * receiver, and ValueTable's version throws.
         */
        public int value25()
        {
            throw null;
        }

        public int value26()
        {
            throw null;
        }

        public int value27()
        {
            throw null;
        }

        public int value28()
        {
            throw null;
        }

        public int value29()
        {
            throw null;
        }

        public int value30()
        {
            throw null;
        }

        public int value31()
        {
            throw null;
        }

        public int value32()
        {
            throw null;
        }

        public int value33()
        {
            throw null;
        }

        public int value34()
        {
            throw null;
        }

        public int value35()
        {
            throw null;
        }

        public int value36()
        {
            throw null;
        }

        public int value37()
        {
            throw null;
        }

        public int value38()
        {
            throw null;
        }

        public int value39()
        {
            throw null;
        }

        public int value40()
        {
            throw null;
        }

        public int value41()
        {
            throw null;
        }

        public int value42()
        {
            throw null;
        }

        public int value43()
        {
            throw null;
        }

        public int value44()
        {
            throw null;
        }

        public int value45()
        {
            throw null;
        }

        public int value46()
        {
            throw null;
        }

        public int value47()
        {
            throw null;
        }

        public int value48()
        {
            throw null;
        }

        public int value49()
        {
            throw null;
        }

        /**
         * Last of the fifty. A caller scanning value1 up to value50 finds no entry that returns,
         * which sets this table apart from BasicValueTable, whose value20 answers -1.
         */
        public int value50()
        {
            throw null;
        }
    }

    /**
     * Forty-two accessors, value1 to value42. value20 alone returns -1 and every other entry
     * throws. A caller must therefore know the entry number in advance, since probing entries one
     * by one from value1 stops at that first, throwing, entry.
     */
    public class BasicValueTable
    {
        /**
         * Throws, like every entry up to value19. A try/catch around this call sees the exception
         * on every run.
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        public int value5()
        {
            throw null;
        }

        public int value6()
        {
            throw null;
        }

        public int value7()
        {
            throw null;
        }

        public int value8()
        {
            throw null;
        }

        public int value9()
        {
            throw null;
        }

        public int value10()
        {
            throw null;
        }

        public int value11()
        {
            throw null;
        }

        public int value12()
        {
            throw null;
        }

        public int value13()
        {
            throw null;
        }

        public int value14()
        {
            throw null;
        }

        public int value15()
        {
            throw null;
        }

        public int value16()
        {
            throw null;
        }

        public int value17()
        {
            throw null;
        }

        public int value18()
        {
            throw null;
        }

        /**
         * The last throwing entry before value20. Its neighbour's -1 does not carry over, since
         * each method body is self-contained.
         */
        public int value19()
        {
            throw null;
        }

        /**
         * Returns the constant -1 with no computation, so the result is the same on every call and
         * from every BasicValueTable instance. -1 cannot be used directly as an array index:
         * arr[table.value20()] throws ArrayIndexOutOfBoundsException, so callers test it first,
         * e.g. int v = table.value20(); if (v >= 0) x = arr[v];.
         */
        public int value20()
        {
            return -1;
        }

        /**
         * Throws again right after value20. A check such as value20() == -1 says nothing about
         * this entry, whose call fails before any comparison can run.
         */
        public int value21()
        {
            throw null;
        }

        public int value22()
        {
            throw null;
        }

        public int value23()
        {
            throw null;
        }

        public int value24()
        {
            throw null;
        }

        public int value25()
        {
            throw null;
        }

        public int value26()
        {
            throw null;
        }

        public int value27()
        {
            throw null;
        }

        public int value28()
        {
            throw null;
        }

        public int value29()
        {
            throw null;
        }

        public int value30()
        {
            throw null;
        }

        public int value31()
        {
            throw null;
        }

        public int value32()
        {
            throw null;
        }

        public int value33()
        {
            throw null;
        }

        public int value34()
        {
            throw null;
        }

        public int value35()
        {
            throw null;
        }

        public int value36()
        {
            throw null;
        }

        public int value37()
        {
            throw null;
        }

        public int value38()
        {
            throw null;
        }

        public int value39()
        {
            throw null;
        }

        public int value40()
        {
            throw null;
        }

        public int value41()
        {
            throw null;
        }

        /**
         * Ends the table at 42. With only value20 returning, a caller counting the entries that
         * yield a number finds exactly one here.
         */
        public int value42()
        {
            throw null;
        }
    }

    /**
     * 217 accessors, value1 to value217. value83 and value150 return -1 and every other entry
     * throws. The two returning entries are 67 apart (150 - 83), with no other returning entry
     * between them.
     */
    public class ExtendedValueTable
    {
        /**
         * throw null raises a NullPointerException here. As in the other tables, there is no
         * argument or field that could lead to a different path.
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        public int value5()
        {
            throw null;
        }

        public int value6()
        {
            throw null;
        }

        public int value7()
        {
            throw null;
        }

        public int value8()
        {
            throw null;
        }

        public int value9()
        {
            throw null;
        }

        public int value10()
        {
            throw null;
        }

        public int value11()
        {
            throw null;
        }

        public int value12()
        {
            throw null;
        }

        public int value13()
        {
            throw null;
        }

        public int value14()
        {
            throw null;
        }

        public int value15()
        {
            throw null;
        }

        public int value16()
        {
            throw null;
        }

        public int value17()
        {
            throw null;
        }

        public int value18()
        {
            throw null;
        }

        public int value19()
        {
            throw null;
        }

        public int value20()
        {
            throw null;
        }

        public int value21()
        {
            throw null;
        }

        public int value22()
        {
            throw null;
        }

        public int value23()
        {
            throw null;
        }

        public int value24()
        {
            throw null;
        }

        public int value25()
        {
            throw null;
        }

        public int value26()
        {
            throw null;
        }

        public int value27()
        {
            throw null;
        }

        public int value28()
        {
            throw null;
        }

        public int value29()
        {
            throw null;
        }

        public int value30()
        {
            throw null;
        }

        public int value31()
        {
            throw null;
        }

        public int value32()
        {
            throw null;
        }

        public int value33()
        {
            throw null;
        }

        public int value34()
        {
            throw null;
        }

        public int value35()
        {
            throw null;
        }

        public int value36()
        {
            throw null;
        }

        public int value37()
        {
            throw null;
        }

        public int value38()
        {
            throw null;
        }

        public int value39()
        {
            throw null;
        }

        public int value40()
        {
            throw null;
        }

        public int value41()
        {
            throw null;
        }

        public int value42()
        {
            throw null;
        }

        public int value43()
        {
            throw null;
        }

        public int value44()
        {
            throw null;
        }

        public int value45()
        {
            throw null;
        }

        public int value46()
        {
            throw null;
        }

        public int value47()
        {
            throw null;
        }

        public int value48()
        {
            throw null;
        }

        public int value49()
        {
            throw null;
        }

        public int value50()
        {
            throw null;
        }

        public int value51()
        {
            throw null;
        }

        public int value52()
        {
            throw null;
        }

        public int value53()
        {
            throw null;
        }

        public int value54()
        {
            throw null;
        }

        public int value55()
        {
            throw null;
        }

        public int value56()
        {
            throw null;
        }

        public int value57()
        {
            throw null;
        }

        public int value58()
        {
            throw null;
        }

        public int value59()
        {
            throw null;
        }

        public int value60()
        {
            throw null;
        }

        public int value61()
        {
            throw null;
        }

        public int value62()
        {
            throw null;
        }

        public int value63()
        {
            throw null;
        }

        public int value64()
        {
            throw null;
        }

        public int value65()
        {
            throw null;
        }

        public int value66()
        {
            throw null;
        }

        public int value67()
        {
            throw null;
        }

        public int value68()
        {
            throw null;
        }

        public int value69()
        {
            throw null;
        }

        public int value70()
        {
            throw null;
        }

        public int value71()
        {
            throw null;
        }

        public int value72()
        {
            throw null;
        }

        public int value73()
        {
            throw null;
        }

        public int value74()
        {
            throw null;
        }

        public int value75()
        {
            throw null;
        }

        public int value76()
        {
            throw null;
        }

        public int value77()
        {
            throw null;
        }

        public int value78()
        {
            throw null;
        }

        public int value79()
        {
            throw null;
        }

        public int value80()
        {
            throw null;
        }

        public int value81()
        {
            throw null;
        }

        /**
         * Throws. It sits just before value83, the first entry in this table that returns instead
         * of throwing.
         */
        public int value82()
        {
            throw null;
        }

        /**
         * Returns -1 as a literal, so the value does not depend on the instance, the enclosing
         * factory or earlier calls. A caller adding it to a count must keep the sign in mind: with
         * base 10, base + table.value83() gives 9, not 10.
         */
        public int value83()
        {
            return -1;
        }

        /**
         * Throws, as do all entries from here up to value149. The next one that returns is
         * value150.
         */
        public int value84()
        {
            throw null;
        }

        public int value85()
        {
            throw null;
        }

        public int value86()
        {
            throw null;
        }

        public int value87()
        {
            throw null;
        }

        public int value88()
        {
            throw null;
        }

        public int value89()
        {
            throw null;
        }

        public int value90()
        {
            throw null;
        }

        public int value91()
        {
            throw null;
        }

        public int value92()
        {
            throw null;
        }

        public int value93()
        {
            throw null;
        }

        public int value94()
        {
            throw null;
        }

        public int value95()
        {
            throw null;
        }

        public int value96()
        {
            throw null;
        }

        public int value97()
        {
            throw null;
        }

        public int value98()
        {
            throw null;
        }

        public int value99()
        {
            throw null;
        }

        public int value100()
        {
            throw null;
        }

        public int value101()
        {
            throw null;
        }

        public int value102()
        {
            throw null;
        }

        public int value103()
        {
            throw null;
        }

        public int value104()
        {
            throw null;
        }

        public int value105()
        {
            throw null;
        }

        public int value106()
        {
            throw null;
        }

        public int value107()
        {
            throw null;
        }

        public int value108()
        {
            throw null;
        }

        public int value109()
        {
            throw null;
        }

        public int value110()
        {
            throw null;
        }

        public int value111()
        {
            throw null;
        }

        public int value112()
        {
            throw null;
        }

        public int value113()
        {
            throw null;
        }

        public int value114()
        {
            throw null;
        }

        public int value115()
        {
            throw null;
        }

        public int value116()
        {
            throw null;
        }

        public int value117()
        {
            throw null;
        }

        public int value118()
        {
            throw null;
        }

        public int value119()
        {
            throw null;
        }

        public int value120()
        {
            throw null;
        }

        public int value121()
        {
            throw null;
        }

        public int value122()
        {
            throw null;
        }

        public int value123()
        {
            throw null;
        }

        public int value124()
        {
            throw null;
        }

        public int value125()
        {
            throw null;
        }

        public int value126()
        {
            throw null;
        }

        public int value127()
        {
            throw null;
        }

        public int value128()
        {
            throw null;
        }

        public int value129()
        {
            throw null;
        }

        public int value130()
        {
            throw null;
        }

        public int value131()
        {
            throw null;
        }

        public int value132()
        {
            throw null;
        }

        public int value133()
        {
            throw null;
        }

        public int value134()
        {
            throw null;
        }

        public int value135()
        {
            throw null;
        }

        public int value136()
        {
            throw null;
        }

        public int value137()
        {
            throw null;
        }

        public int value138()
        {
            throw null;
        }

        public int value139()
        {
            throw null;
        }

        public int value140()
        {
            throw null;
        }

        public int value141()
        {
            throw null;
        }

        public int value142()
        {
            throw null;
        }

        public int value143()
        {
            throw null;
        }

        public int value144()
        {
            throw null;
        }

        public int value145()
        {
            throw null;
        }

        public int value146()
        {
            throw null;
        }

        public int value147()
        {
            throw null;
        }

        public int value148()
        {
            throw null;
        }

        public int value149()
        {
            throw null;
        }

        /**
         * Second and last returning entry in this table, again the literal -1. Added to value83
         * the two give -2, and either can be compared with -1 to detect the no-value case.
         */
        public int value150()
        {
            return -1;
        }

        public int value151()
        {
            throw null;
        }

        public int value152()
        {
            throw null;
        }

        public int value153()
        {
            throw null;
        }

        public int value154()
        {
            throw null;
        }

        public int value155()
        {
            throw null;
        }

        public int value156()
        {
            throw null;
        }

        public int value157()
        {
            throw null;
        }

        public int value158()
        {
            throw null;
        }

        public int value159()
        {
            throw null;
        }

        public int value160()
        {
            throw null;
        }

        public int value161()
        {
            throw null;
        }

        public int value162()
        {
            throw null;
        }

        public int value163()
        {
            throw null;
        }

        public int value164()
        {
            throw null;
        }

        public int value165()
        {
            throw null;
        }

        public int value166()
        {
            throw null;
        }

        public int value167()
        {
            throw null;
        }

        public int value168()
        {
            throw null;
        }

        public int value169()
        {
            throw null;
        }

        public int value170()
        {
            throw null;
        }

        public int value171()
        {
            throw null;
        }

        public int value172()
        {
            throw null;
        }

        public int value173()
        {
            throw null;
        }

        public int value174()
        {
            throw null;
        }

        public int value175()
        {
            throw null;
        }

        public int value176()
        {
            throw null;
        }

        public int value177()
        {
            throw null;
        }

        public int value178()
        {
            throw null;
        }

        public int value179()
        {
            throw null;
        }

        public int value180()
        {
            throw null;
        }

        public int value181()
        {
            throw null;
        }

        public int value182()
        {
            throw null;
        }

        public int value183()
        {
            throw null;
        }

        public int value184()
        {
            throw null;
        }

        public int value185()
        {
            throw null;
        }

        public int value186()
        {
            throw null;
        }

        public int value187()
        {
            throw null;
        }

        public int value188()
        {
            throw null;
        }

        public int value189()
        {
            throw null;
        }

        public int value190()
        {
            throw null;
        }

        public int value191()
        {
            throw null;
        }

        public int value192()
        {
            throw null;
        }

        public int value193()
        {
            throw null;
        }

        public int value194()
        {
            throw null;
        }

        public int value195()
        {
            throw null;
        }

        public int value196()
        {
            throw null;
        }

        public int value197()
        {
            throw null;
        }

        public int value198()
        {
            throw null;
        }

        public int value199()
        {
            throw null;
        }

        public int value200()
        {
            throw null;
        }

        public int value201()
        {
            throw null;
        }

        public int value202()
        {
            throw null;
        }

        public int value203()
        {
            throw null;
        }

        public int value204()
        {
            throw null;
        }

        public int value205()
        {
            throw null;
        }

        public int value206()
        {
            throw null;
        }

        public int value207()
        {
            throw null;
        }

        public int value208()
        {
            throw null;
        }

        public int value209()
        {
            throw null;
        }

        public int value210()
        {
            throw null;
        }

        public int value211()
        {
            throw null;
        }

        public int value212()
        {
            throw null;
        }

        public int value213()
        {
            throw null;
        }

        public int value214()
        {
            throw null;
        }

        public int value215()
        {
            throw null;
        }

        public int value216()
        {
            throw null;
        }

        /**
         * Closes the 217 entries. From value151 to here every call throws.
         */
        public int value217()
        {
            throw null;
        }
    }

    /**
     * Five accessors, value1 to value5, all throwing. With no returning entry, none of its calls
     * yields an int.
     */
    public class SmallValueTable
    {
        /**
         * Throws a NullPointerException via throw null. smallValueTable() throws as well, so an
         * instance must come from factory.new SmallValueTable().
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        /**
         * Last of five. Like value1 to value4, it ends in the same exception, so a caller cannot
         * tell the entries apart by outcome, only by which method appears in the trace.
         */
        public int value5()
        {
            throw null;
        }
    }

    /**
     * 728 accessors, value1 to value728. Fourteen of them return -1 (value98, 102, 112, 126, 140,
     * 154, 168, 182, 335, 349, 434, 448, 700 and 714) and the rest throw. Apart from value102, the
     * returning entries from 98 to 182 lie 14 apart, and the later ones come in pairs 14 apart:
     * 335/349, 434/448 and 700/714.
     */
    public class LargeValueTable
    {
        /**
         * Throws via throw null. In this table the first entry that returns is value98, so value1
         * to value97 all fail.
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        public int value5()
        {
            throw null;
        }

        public int value6()
        {
            throw null;
        }

        public int value7()
        {
            throw null;
        }

        public int value8()
        {
            throw null;
        }

        public int value9()
        {
            throw null;
        }

        public int value10()
        {
            throw null;
        }

        public int value11()
        {
            throw null;
        }

        public int value12()
        {
            throw null;
        }

        public int value13()
        {
            throw null;
        }

        public int value14()
        {
            throw null;
        }

        public int value15()
        {
            throw null;
        }

        public int value16()
        {
            throw null;
        }

        public int value17()
        {
            throw null;
        }

        public int value18()
        {
            throw null;
        }

        public int value19()
        {
            throw null;
        }

        public int value20()
        {
            throw null;
        }

        public int value21()
        {
            throw null;
        }

        public int value22()
        {
            throw null;
        }

        public int value23()
        {
            throw null;
        }

        public int value24()
        {
            throw null;
        }

        public int value25()
        {
            throw null;
        }

        public int value26()
        {
            throw null;
        }

        public int value27()
        {
            throw null;
        }

        public int value28()
        {
            throw null;
        }

        public int value29()
        {
            throw null;
        }

        public int value30()
        {
            throw null;
        }

        public int value31()
        {
            throw null;
        }

        public int value32()
        {
            throw null;
        }

        public int value33()
        {
            throw null;
        }

        public int value34()
        {
            throw null;
        }

        public int value35()
        {
            throw null;
        }

        public int value36()
        {
            throw null;
        }

        public int value37()
        {
            throw null;
        }

        public int value38()
        {
            throw null;
        }

        public int value39()
        {
            throw null;
        }

        public int value40()
        {
            throw null;
        }

        public int value41()
        {
            throw null;
        }

        public int value42()
        {
            throw null;
        }

        public int value43()
        {
            throw null;
        }

        public int value44()
        {
            throw null;
        }

        public int value45()
        {
            throw null;
        }

        public int value46()
        {
            throw null;
        }

        public int value47()
        {
            throw null;
        }

        public int value48()
        {
            throw null;
        }

        public int value49()
        {
            throw null;
        }

        public int value50()
        {
            throw null;
        }

        public int value51()
        {
            throw null;
        }

        public int value52()
        {
            throw null;
        }

        public int value53()
        {
            throw null;
        }

        public int value54()
        {
            throw null;
        }

        public int value55()
        {
            throw null;
        }

        public int value56()
        {
            throw null;
        }

        public int value57()
        {
            throw null;
        }

        public int value58()
        {
            throw null;
        }

        public int value59()
        {
            throw null;
        }

        public int value60()
        {
            throw null;
        }

        public int value61()
        {
            throw null;
        }

        public int value62()
        {
            throw null;
        }

        public int value63()
        {
            throw null;
        }

        public int value64()
        {
            throw null;
        }

        public int value65()
        {
            throw null;
        }

        public int value66()
        {
            throw null;
        }

        public int value67()
        {
            throw null;
        }

        public int value68()
        {
            throw null;
        }

        public int value69()
        {
            throw null;
        }

        public int value70()
        {
            throw null;
        }

        public int value71()
        {
            throw null;
        }

        public int value72()
        {
            throw null;
        }

        public int value73()
        {
            throw null;
        }

        public int value74()
        {
            throw null;
        }

        public int value75()
        {
            throw null;
        }

        public int value76()
        {
            throw null;
        }

        public int value77()
        {
            throw null;
        }

        public int value78()
        {
            throw null;
        }

        public int value79()
        {
            throw null;
        }

        public int value80()
        {
            throw null;
        }

        public int value81()
        {
            throw null;
        }

        public int value82()
        {
            throw null;
        }

        public int value83()
        {
            throw null;
        }

        public int value84()
        {
            throw null;
        }

        public int value85()
        {
            throw null;
        }

        public int value86()
        {
            throw null;
        }

        public int value87()
        {
            throw null;
        }

        public int value88()
        {
            throw null;
        }

        public int value89()
        {
            throw null;
        }

        public int value90()
        {
            throw null;
        }

        public int value91()
        {
            throw null;
        }

        public int value92()
        {
            throw null;
        }

        public int value93()
        {
            throw null;
        }

        public int value94()
        {
            throw null;
        }

        public int value95()
        {
            throw null;
        }

        public int value96()
        {
            throw null;
        }

        public int value97()
        {
            throw null;
        }

        /**
         * First returning entry: the literal -1, the same for every instance. With value112, 126,
         * 140, 154, 168 and 182 it forms a run 14 apart, e.g. 98 + 14 = 112 and 112 + 14 = 126.
         */
        public int value98()
        {
            return -1;
        }

        /**
         * Throws. Between value98 and value102, the entries value99, value100 and value101 all
         * throw.
         */
        public int value99()
        {
            throw null;
        }

        public int value100()
        {
            throw null;
        }

        public int value101()
        {
            throw null;
        }

        /**
         * Returns -1, but lies 4 after value98 rather than 14, so it sits outside the 14-step run.
         * A caller that derives returning entry numbers by stepping 14 from 98 would skip this
         * one.
         */
        public int value102()
        {
            return -1;
        }

        public int value103()
        {
            throw null;
        }

        public int value104()
        {
            throw null;
        }

        public int value105()
        {
            throw null;
        }

        public int value106()
        {
            throw null;
        }

        public int value107()
        {
            throw null;
        }

        public int value108()
        {
            throw null;
        }

        public int value109()
        {
            throw null;
        }

        public int value110()
        {
            throw null;
        }

        public int value111()
        {
            throw null;
        }

        /**
         * Returns -1, and 112 - 98 = 14 continues the run.
         */
        public int value112()
        {
            return -1;
        }

        public int value113()
        {
            throw null;
        }

        public int value114()
        {
            throw null;
        }

        public int value115()
        {
            throw null;
        }

        public int value116()
        {
            throw null;
        }

        public int value117()
        {
            throw null;
        }

        public int value118()
        {
            throw null;
        }

        public int value119()
        {
            throw null;
        }

        public int value120()
        {
            throw null;
        }

        public int value121()
        {
            throw null;
        }

        public int value122()
        {
            throw null;
        }

        public int value123()
        {
            throw null;
        }

        public int value124()
        {
            throw null;
        }

        public int value125()
        {
            throw null;
        }

        /**
         * Returns -1, and 126 = 112 + 14.
         */
        public int value126()
        {
            return -1;
        }

        public int value127()
        {
            throw null;
        }

        public int value128()
        {
            throw null;
        }

        public int value129()
        {
            throw null;
        }

        public int value130()
        {
            throw null;
        }

        public int value131()
        {
            throw null;
        }

        public int value132()
        {
            throw null;
        }

        public int value133()
        {
            throw null;
        }

        public int value134()
        {
            throw null;
        }

        public int value135()
        {
            throw null;
        }

        public int value136()
        {
            throw null;
        }

        public int value137()
        {
            throw null;
        }

        public int value138()
        {
            throw null;
        }

        public int value139()
        {
            throw null;
        }

        /**
         * Returns -1, and 140 = 126 + 14.
         */
        public int value140()
        {
            return -1;
        }

        public int value141()
        {
            throw null;
        }

        public int value142()
        {
            throw null;
        }

        public int value143()
        {
            throw null;
        }

        public int value144()
        {
            throw null;
        }

        public int value145()
        {
            throw null;
        }

        public int value146()
        {
            throw null;
        }

        public int value147()
        {
            throw null;
        }

        public int value148()
        {
            throw null;
        }

        public int value149()
        {
            throw null;
        }

        public int value150()
        {
            throw null;
        }

        public int value151()
        {
            throw null;
        }

        public int value152()
        {
            throw null;
        }

        public int value153()
        {
            throw null;
        }

        /**
         * Returns -1, and 154 = 140 + 14.
         */
        public int value154()
        {
            return -1;
        }

        public int value155()
        {
            throw null;
        }

        public int value156()
        {
            throw null;
        }

        public int value157()
        {
            throw null;
        }

        public int value158()
        {
            throw null;
        }

        public int value159()
        {
            throw null;
        }

        public int value160()
        {
            throw null;
        }

        public int value161()
        {
            throw null;
        }

        public int value162()
        {
            throw null;
        }

        public int value163()
        {
            throw null;
        }

        public int value164()
        {
            throw null;
        }

        public int value165()
        {
            throw null;
        }

        public int value166()
        {
            throw null;
        }

        public int value167()
        {
            throw null;
        }

        /**
         * Returns -1, and 168 = 154 + 14.
         */
        public int value168()
        {
            return -1;
        }

        public int value169()
        {
            throw null;
        }

        public int value170()
        {
            throw null;
        }

        public int value171()
        {
            throw null;
        }

        public int value172()
        {
            throw null;
        }

        public int value173()
        {
            throw null;
        }

        public int value174()
        {
            throw null;
        }

        public int value175()
        {
            throw null;
        }

        public int value176()
        {
            throw null;
        }

        public int value177()
        {
            throw null;
        }

        public int value178()
        {
            throw null;
        }

        public int value179()
        {
            throw null;
        }

        public int value180()
        {
            throw null;
        }

        public int value181()
        {
            throw null;
        }

        /**
         * Returns -1 and ends the run that starts at value98. The next returning entry is
         * value335, 153 entries later, and value183 through value334 all throw.
         */
        public int value182()
        {
            return -1;
        }

        /**
         * Throws. The run of returning entries stops at value182: 182 + 14 = 196, and value196
         * throws as well.
         */
        public int value183()
        {
            throw null;
        }

        public int value184()
        {
            throw null;
        }

        public int value185()
        {
            throw null;
        }

        public int value186()
        {
            throw null;
        }

        public int value187()
        {
            throw null;
        }

        public int value188()
        {
            throw null;
        }

        public int value189()
        {
            throw null;
        }

        public int value190()
        {
            throw null;
        }

        public int value191()
        {
            throw null;
        }

        public int value192()
        {
            throw null;
        }

        public int value193()
        {
            throw null;
        }

        public int value194()
        {
            throw null;
        }

        public int value195()
        {
            throw null;
        }

        public int value196()
        {
            throw null;
        }

        public int value197()
        {
            throw null;
        }

        public int value198()
        {
            throw null;
        }

        public int value199()
        {
            throw null;
        }

        public int value200()
        {
            throw null;
        }

        public int value201()
        {
            throw null;
        }

        public int value202()
        {
            throw null;
        }

        public int value203()
        {
            throw null;
        }

        public int value204()
        {
            throw null;
        }

        public int value205()
        {
            throw null;
        }

        public int value206()
        {
            throw null;
        }

        public int value207()
        {
            throw null;
        }

        public int value208()
        {
            throw null;
        }

        public int value209()
        {
            throw null;
        }

        public int value210()
        {
            throw null;
        }

        public int value211()
        {
            throw null;
        }

        public int value212()
        {
            throw null;
        }

        public int value213()
        {
            throw null;
        }

        public int value214()
        {
            throw null;
        }

        public int value215()
        {
            throw null;
        }

        public int value216()
        {
            throw null;
        }

        public int value217()
        {
            throw null;
        }

        public int value218()
        {
            throw null;
        }

        public int value219()
        {
            throw null;
        }

        public int value220()
        {
            throw null;
        }

        public int value221()
        {
            throw null;
        }

        public int value222()
        {
            throw null;
        }

        public int value223()
        {
            throw null;
        }

        public int value224()
        {
            throw null;
        }

        public int value225()
        {
            throw null;
        }

        public int value226()
        {
            throw null;
        }

        public int value227()
        {
            throw null;
        }

        public int value228()
        {
            throw null;
        }

        public int value229()
        {
            throw null;
        }

        public int value230()
        {
            throw null;
        }

        public int value231()
        {
            throw null;
        }

        public int value232()
        {
            throw null;
        }

        public int value233()
        {
            throw null;
        }

        public int value234()
        {
            throw null;
        }

        public int value235()
        {
            throw null;
        }

        public int value236()
        {
            throw null;
        }

        public int value237()
        {
            throw null;
        }

        public int value238()
        {
            throw null;
        }

        public int value239()
        {
            throw null;
        }

        public int value240()
        {
            throw null;
        }

        public int value241()
        {
            throw null;
        }

        public int value242()
        {
            throw null;
        }

        public int value243()
        {
            throw null;
        }

        public int value244()
        {
            throw null;
        }

        public int value245()
        {
            throw null;
        }

        public int value246()
        {
            throw null;
        }

        public int value247()
        {
            throw null;
        }

        public int value248()
        {
            throw null;
        }

        public int value249()
        {
            throw null;
        }

        public int value250()
        {
            throw null;
        }

        public int value251()
        {
            throw null;
        }

        public int value252()
        {
            throw null;
        }

        public int value253()
        {
            throw null;
        }

        public int value254()
        {
            throw null;
        }

        public int value255()
        {
            throw null;
        }

        public int value256()
        {
            throw null;
        }

        public int value257()
        {
            throw null;
        }

        public int value258()
        {
            throw null;
        }

        public int value259()
        {
            throw null;
        }

        public int value260()
        {
            throw null;
        }

        public int value261()
        {
            throw null;
        }

        public int value262()
        {
            throw null;
        }

        public int value263()
        {
            throw null;
        }

        public int value264()
        {
            throw null;
        }

        public int value265()
        {
            throw null;
        }

        public int value266()
        {
            throw null;
        }

        public int value267()
        {
            throw null;
        }

        public int value268()
        {
            throw null;
        }

        public int value269()
        {
            throw null;
        }

        public int value270()
        {
            throw null;
        }

        public int value271()
        {
            throw null;
        }

        public int value272()
        {
            throw null;
        }

        public int value273()
        {
            throw null;
        }

        public int value274()
        {
            throw null;
        }

        public int value275()
        {
            throw null;
        }

        public int value276()
        {
            throw null;
        }

        public int value277()
        {
            throw null;
        }

        public int value278()
        {
            throw null;
        }

        public int value279()
        {
            throw null;
        }

        public int value280()
        {
            throw null;
        }

        public int value281()
        {
            throw null;
        }

        public int value282()
        {
            throw null;
        }

        public int value283()
        {
            throw null;
        }

        public int value284()
        {
            throw null;
        }

        public int value285()
        {
            throw null;
        }

        public int value286()
        {
            throw null;
        }

        public int value287()
        {
            throw null;
        }

        public int value288()
        {
            throw null;
        }

        public int value289()
        {
            throw null;
        }

        public int value290()
        {
            throw null;
        }

        public int value291()
        {
            throw null;
        }

        public int value292()
        {
            throw null;
        }

        public int value293()
        {
            throw null;
        }

        public int value294()
        {
            throw null;
        }

        public int value295()
        {
            throw null;
        }

        public int value296()
        {
            throw null;
        }

        public int value297()
        {
            throw null;
        }

        public int value298()
        {
            throw null;
        }

        public int value299()
        {
            throw null;
        }

        public int value300()
        {
            throw null;
        }

        public int value301()
        {
            throw null;
        }

        public int value302()
        {
            throw null;
        }

        public int value303()
        {
            throw null;
        }

        public int value304()
        {
            throw null;
        }

        public int value305()
        {
            throw null;
        }

        public int value306()
        {
            throw null;
        }

        public int value307()
        {
            throw null;
        }

        public int value308()
        {
            throw null;
        }

        public int value309()
        {
            throw null;
        }

        public int value310()
        {
            throw null;
        }

        public int value311()
        {
            throw null;
        }

        public int value312()
        {
            throw null;
        }

        public int value313()
        {
            throw null;
        }

        public int value314()
        {
            throw null;
        }

        public int value315()
        {
            throw null;
        }

        public int value316()
        {
            throw null;
        }

        public int value317()
        {
            throw null;
        }

        public int value318()
        {
            throw null;
        }

        public int value319()
        {
            throw null;
        }

        public int value320()
        {
            throw null;
        }

        public int value321()
        {
            throw null;
        }

        public int value322()
        {
            throw null;
        }

        public int value323()
        {
            throw null;
        }

        public int value324()
        {
            throw null;
        }

        public int value325()
        {
            throw null;
        }

        public int value326()
        {
            throw null;
        }

        public int value327()
        {
            throw null;
        }

        public int value328()
        {
            throw null;
        }

        public int value329()
        {
            throw null;
        }

        public int value330()
        {
            throw null;
        }

        public int value331()
        {
            throw null;
        }

        public int value332()
        {
            throw null;
        }

        public int value333()
        {
            throw null;
        }

        public int value334()
        {
            throw null;
        }

        /**
         * Returns -1 and starts the pair 335/349, which are 14 apart like the earlier run.
         */
        public int value335()
        {
            return -1;
        }

        public int value336()
        {
            throw null;
        }

        public int value337()
        {
            throw null;
        }

        public int value338()
        {
            throw null;
        }

        public int value339()
        {
            throw null;
        }

        public int value340()
        {
            throw null;
        }

        public int value341()
        {
            throw null;
        }

        public int value342()
        {
            throw null;
        }

        public int value343()
        {
            throw null;
        }

        public int value344()
        {
            throw null;
        }

        public int value345()
        {
            throw null;
        }

        public int value346()
        {
            throw null;
        }

        public int value347()
        {
            throw null;
        }

        public int value348()
        {
            throw null;
        }

        /**
         * Returns -1, and 349 = 335 + 14 makes it the second of the pair. value363 (349 + 14)
         * throws, so the spacing does not continue.
         */
        public int value349()
        {
            return -1;
        }

        public int value350()
        {
            throw null;
        }

        public int value351()
        {
            throw null;
        }

        public int value352()
        {
            throw null;
        }

        public int value353()
        {
            throw null;
        }

        public int value354()
        {
            throw null;
        }

        public int value355()
        {
            throw null;
        }

        public int value356()
        {
            throw null;
        }

        public int value357()
        {
            throw null;
        }

        public int value358()
        {
            throw null;
        }

        public int value359()
        {
            throw null;
        }

        public int value360()
        {
            throw null;
        }

        public int value361()
        {
            throw null;
        }

        public int value362()
        {
            throw null;
        }

        public int value363()
        {
            throw null;
        }

        public int value364()
        {
            throw null;
        }

        public int value365()
        {
            throw null;
        }

        public int value366()
        {
            throw null;
        }

        public int value367()
        {
            throw null;
        }

        public int value368()
        {
            throw null;
        }

        public int value369()
        {
            throw null;
        }

        public int value370()
        {
            throw null;
        }

        public int value371()
        {
            throw null;
        }

        public int value372()
        {
            throw null;
        }

        public int value373()
        {
            throw null;
        }

        public int value374()
        {
            throw null;
        }

        public int value375()
        {
            throw null;
        }

        public int value376()
        {
            throw null;
        }

        public int value377()
        {
            throw null;
        }

        public int value378()
        {
            throw null;
        }

        public int value379()
        {
            throw null;
        }

        public int value380()
        {
            throw null;
        }

        public int value381()
        {
            throw null;
        }

        public int value382()
        {
            throw null;
        }

        public int value383()
        {
            throw null;
        }

        public int value384()
        {
            throw null;
        }

        public int value385()
        {
            throw null;
        }

        public int value386()
        {
            throw null;
        }

        public int value387()
        {
            throw null;
        }

        public int value388()
        {
            throw null;
        }

        public int value389()
        {
            throw null;
        }

        public int value390()
        {
            throw null;
        }

        public int value391()
        {
            throw null;
        }

        public int value392()
        {
            throw null;
        }

        public int value393()
        {
            throw null;
        }

        public int value394()
        {
            throw null;
        }

        public int value395()
        {
            throw null;
        }

        public int value396()
        {
            throw null;
        }

        public int value397()
        {
            throw null;
        }

        public int value398()
        {
            throw null;
        }

        public int value399()
        {
            throw null;
        }

        public int value400()
        {
            throw null;
        }

        public int value401()
        {
            throw null;
        }

        public int value402()
        {
            throw null;
        }

        public int value403()
        {
            throw null;
        }

        public int value404()
        {
            throw null;
        }

        public int value405()
        {
            throw null;
        }

        public int value406()
        {
            throw null;
        }

        public int value407()
        {
            throw null;
        }

        public int value408()
        {
            throw null;
        }

        public int value409()
        {
            throw null;
        }

        public int value410()
        {
            throw null;
        }

        public int value411()
        {
            throw null;
        }

        public int value412()
        {
            throw null;
        }

        public int value413()
        {
            throw null;
        }

        public int value414()
        {
            throw null;
        }

        public int value415()
        {
            throw null;
        }

        public int value416()
        {
            throw null;
        }

        public int value417()
        {
            throw null;
        }

        public int value418()
        {
            throw null;
        }

        public int value419()
        {
            throw null;
        }

        public int value420()
        {
            throw null;
        }

        public int value421()
        {
            throw null;
        }

        public int value422()
        {
            throw null;
        }

        public int value423()
        {
            throw null;
        }

        public int value424()
        {
            throw null;
        }

        public int value425()
        {
            throw null;
        }

        public int value426()
        {
            throw null;
        }

        public int value427()
        {
            throw null;
        }

        public int value428()
        {
            throw null;
        }

        public int value429()
        {
            throw null;
        }

        public int value430()
        {
            throw null;
        }

        public int value431()
        {
            throw null;
        }

        public int value432()
        {
            throw null;
        }

        public int value433()
        {
            throw null;
        }

        /**
         * Returns -1, first of the pair 434/448.
         */
        public int value434()
        {
            return -1;
        }

        public int value435()
        {
            throw null;
        }

        public int value436()
        {
            throw null;
        }

        public int value437()
        {
            throw null;
        }

        public int value438()
        {
            throw null;
        }

        public int value439()
        {
            throw null;
        }

        public int value440()
        {
            throw null;
        }

        public int value441()
        {
            throw null;
        }

        public int value442()
        {
            throw null;
        }

        public int value443()
        {
            throw null;
        }

        public int value444()
        {
            throw null;
        }

        public int value445()
        {
            throw null;
        }

        public int value446()
        {
            throw null;
        }

        public int value447()
        {
            throw null;
        }

        /**
         * Returns -1, and 448 = 434 + 14.
         */
        public int value448()
        {
            return -1;
        }

        public int value449()
        {
            throw null;
        }

        public int value450()
        {
            throw null;
        }

        public int value451()
        {
            throw null;
        }

        public int value452()
        {
            throw null;
        }

        public int value453()
        {
            throw null;
        }

        public int value454()
        {
            throw null;
        }

        public int value455()
        {
            throw null;
        }

        public int value456()
        {
            throw null;
        }

        public int value457()
        {
            throw null;
        }

        public int value458()
        {
            throw null;
        }

        public int value459()
        {
            throw null;
        }

        public int value460()
        {
            throw null;
        }

        public int value461()
        {
            throw null;
        }

        public int value462()
        {
            throw null;
        }

        public int value463()
        {
            throw null;
        }

        public int value464()
        {
            throw null;
        }

        public int value465()
        {
            throw null;
        }

        public int value466()
        {
            throw null;
        }

        public int value467()
        {
            throw null;
        }

        public int value468()
        {
            throw null;
        }

        public int value469()
        {
            throw null;
        }

        public int value470()
        {
            throw null;
        }

        public int value471()
        {
            throw null;
        }

        public int value472()
        {
            throw null;
        }

        public int value473()
        {
            throw null;
        }

        public int value474()
        {
            throw null;
        }

        public int value475()
        {
            throw null;
        }

        public int value476()
        {
            throw null;
        }

        public int value477()
        {
            throw null;
        }

        public int value478()
        {
            throw null;
        }

        public int value479()
        {
            throw null;
        }

        public int value480()
        {
            throw null;
        }

        public int value481()
        {
            throw null;
        }

        public int value482()
        {
            throw null;
        }

        public int value483()
        {
            throw null;
        }

        public int value484()
        {
            throw null;
        }

        public int value485()
        {
            throw null;
        }

        public int value486()
        {
            throw null;
        }

        public int value487()
        {
            throw null;
        }

        public int value488()
        {
            throw null;
        }

        public int value489()
        {
            throw null;
        }

        public int value490()
        {
            throw null;
        }

        public int value491()
        {
            throw null;
        }

        public int value492()
        {
            throw null;
        }

        public int value493()
        {
            throw null;
        }

        public int value494()
        {
            throw null;
        }

        public int value495()
        {
            throw null;
        }

        public int value496()
        {
            throw null;
        }

        public int value497()
        {
            throw null;
        }

        public int value498()
        {
            throw null;
        }

        public int value499()
        {
            throw null;
        }

        public int value500()
        {
            throw null;
        }

        public int value501()
        {
            throw null;
        }

        public int value502()
        {
            throw null;
        }

        public int value503()
        {
            throw null;
        }

        public int value504()
        {
            throw null;
        }

        public int value505()
        {
            throw null;
        }

        public int value506()
        {
            throw null;
        }

        public int value507()
        {
            throw null;
        }

        public int value508()
        {
            throw null;
        }

        public int value509()
        {
            throw null;
        }

        public int value510()
        {
            throw null;
        }

        public int value511()
        {
            throw null;
        }

        public int value512()
        {
            throw null;
        }

        public int value513()
        {
            throw null;
        }

        public int value514()
        {
            throw null;
        }

        public int value515()
        {
            throw null;
        }

        public int value516()
        {
            throw null;
        }

        public int value517()
        {
            throw null;
        }

        public int value518()
        {
            throw null;
        }

        public int value519()
        {
            throw null;
        }

        public int value520()
        {
            throw null;
        }

        public int value521()
        {
            throw null;
        }

        public int value522()
        {
            throw null;
        }

        public int value523()
        {
            throw null;
        }

        public int value524()
        {
            throw null;
        }

        public int value525()
        {
            throw null;
        }

        public int value526()
        {
            throw null;
        }

        public int value527()
        {
            throw null;
        }

        public int value528()
        {
            throw null;
        }

        public int value529()
        {
            throw null;
        }

        public int value530()
        {
            throw null;
        }

        public int value531()
        {
            throw null;
        }

        public int value532()
        {
            throw null;
        }

        public int value533()
        {
            throw null;
        }

        public int value534()
        {
            throw null;
        }

        public int value535()
        {
            throw null;
        }

        public int value536()
        {
            throw null;
        }

        public int value537()
        {
            throw null;
        }

        public int value538()
        {
            throw null;
        }

        public int value539()
        {
            throw null;
        }

        public int value540()
        {
            throw null;
        }

        public int value541()
        {
            throw null;
        }

        public int value542()
        {
            throw null;
        }

        public int value543()
        {
            throw null;
        }

        public int value544()
        {
            throw null;
        }

        public int value545()
        {
            throw null;
        }

        public int value546()
        {
            throw null;
        }

        public int value547()
        {
            throw null;
        }

        public int value548()
        {
            throw null;
        }

        public int value549()
        {
            throw null;
        }

        public int value550()
        {
            throw null;
        }

        public int value551()
        {
            throw null;
        }

        public int value552()
        {
            throw null;
        }

        public int value553()
        {
            throw null;
        }

        public int value554()
        {
            throw null;
        }

        public int value555()
        {
            throw null;
        }

        public int value556()
        {
            throw null;
        }

        public int value557()
        {
            throw null;
        }

        public int value558()
        {
            throw null;
        }

        public int value559()
        {
            throw null;
        }

        public int value560()
        {
            throw null;
        }

        public int value561()
        {
            throw null;
        }

        public int value562()
        {
            throw null;
        }

        public int value563()
        {
            throw null;
        }

        public int value564()
        {
            throw null;
        }

        public int value565()
        {
            throw null;
        }

        public int value566()
        {
            throw null;
        }

        public int value567()
        {
            throw null;
        }

        public int value568()
        {
            throw null;
        }

        public int value569()
        {
            throw null;
        }

        public int value570()
        {
            throw null;
        }

        public int value571()
        {
            throw null;
        }

        public int value572()
        {
            throw null;
        }

        public int value573()
        {
            throw null;
        }

        public int value574()
        {
            throw null;
        }

        public int value575()
        {
            throw null;
        }

        public int value576()
        {
            throw null;
        }

        public int value577()
        {
            throw null;
        }

        public int value578()
        {
            throw null;
        }

        public int value579()
        {
            throw null;
        }

        public int value580()
        {
            throw null;
        }

        public int value581()
        {
            throw null;
        }

        public int value582()
        {
            throw null;
        }

        public int value583()
        {
            throw null;
        }

        public int value584()
        {
            throw null;
        }

        public int value585()
        {
            throw null;
        }

        public int value586()
        {
            throw null;
        }

        public int value587()
        {
            throw null;
        }

        public int value588()
        {
            throw null;
        }

        public int value589()
        {
            throw null;
        }

        public int value590()
        {
            throw null;
        }

        public int value591()
        {
            throw null;
        }

        public int value592()
        {
            throw null;
        }

        public int value593()
        {
            throw null;
        }

        public int value594()
        {
            throw null;
        }

        public int value595()
        {
            throw null;
        }

        public int value596()
        {
            throw null;
        }

        public int value597()
        {
            throw null;
        }

        public int value598()
        {
            throw null;
        }

        public int value599()
        {
            throw null;
        }

        public int value600()
        {
            throw null;
        }

        public int value601()
        {
            throw null;
        }

        public int value602()
        {
            throw null;
        }

        public int value603()
        {
            throw null;
        }

        public int value604()
        {
            throw null;
        }

        public int value605()
        {
            throw null;
        }

        public int value606()
        {
            throw null;
        }

        public int value607()
        {
            throw null;
        }

        public int value608()
        {
            throw null;
        }

        public int value609()
        {
            throw null;
        }

        public int value610()
        {
            throw null;
        }

        public int value611()
        {
            throw null;
        }

        public int value612()
        {
            throw null;
        }

        public int value613()
        {
            throw null;
        }

        public int value614()
        {
            throw null;
        }

        public int value615()
        {
            throw null;
        }

        public int value616()
        {
            throw null;
        }

        public int value617()
        {
            throw null;
        }

        public int value618()
        {
            throw null;
        }

        public int value619()
        {
            throw null;
        }

        public int value620()
        {
            throw null;
        }

        public int value621()
        {
            throw null;
        }

        public int value622()
        {
            throw null;
        }

        public int value623()
        {
            throw null;
        }

        public int value624()
        {
            throw null;
        }

        public int value625()
        {
            throw null;
        }

        public int value626()
        {
            throw null;
        }

        public int value627()
        {
            throw null;
        }

        public int value628()
        {
            throw null;
        }

        public int value629()
        {
            throw null;
        }

        public int value630()
        {
            throw null;
        }

        public int value631()
        {
            throw null;
        }

        public int value632()
        {
            throw null;
        }

        public int value633()
        {
            throw null;
        }

        public int value634()
        {
            throw null;
        }

        public int value635()
        {
            throw null;
        }

        public int value636()
        {
            throw null;
        }

        public int value637()
        {
            throw null;
        }

        public int value638()
        {
            throw null;
        }

        public int value639()
        {
            throw null;
        }

        public int value640()
        {
            throw null;
        }

        public int value641()
        {
            throw null;
        }

        public int value642()
        {
            throw null;
        }

        public int value643()
        {
            throw null;
        }

        public int value644()
        {
            throw null;
        }

        public int value645()
        {
            throw null;
        }

        public int value646()
        {
            throw null;
        }

        public int value647()
        {
            throw null;
        }

        public int value648()
        {
            throw null;
        }

        public int value649()
        {
            throw null;
        }

        public int value650()
        {
            throw null;
        }

        public int value651()
        {
            throw null;
        }

        public int value652()
        {
            throw null;
        }

        public int value653()
        {
            throw null;
        }

        public int value654()
        {
            throw null;
        }

        public int value655()
        {
            throw null;
        }

        public int value656()
        {
            throw null;
        }

        public int value657()
        {
            throw null;
        }

        public int value658()
        {
            throw null;
        }

        public int value659()
        {
            throw null;
        }

        public int value660()
        {
            throw null;
        }

        public int value661()
        {
            throw null;
        }

        public int value662()
        {
            throw null;
        }

        public int value663()
        {
            throw null;
        }

        public int value664()
        {
            throw null;
        }

        public int value665()
        {
            throw null;
        }

        public int value666()
        {
            throw null;
        }

        public int value667()
        {
            throw null;
        }

        public int value668()
        {
            throw null;
        }

        public int value669()
        {
            throw null;
        }

        public int value670()
        {
            throw null;
        }

        public int value671()
        {
            throw null;
        }

        public int value672()
        {
            throw null;
        }

        public int value673()
        {
            throw null;
        }

        public int value674()
        {
            throw null;
        }

        public int value675()
        {
            throw null;
        }

        public int value676()
        {
            throw null;
        }

        public int value677()
        {
            throw null;
        }

        public int value678()
        {
            throw null;
        }

        public int value679()
        {
            throw null;
        }

        public int value680()
        {
            throw null;
        }

        public int value681()
        {
            throw null;
        }

        public int value682()
        {
            throw null;
        }

        public int value683()
        {
            throw null;
        }

        public int value684()
        {
            throw null;
        }

        public int value685()
        {
            throw null;
        }

        public int value686()
        {
            throw null;
        }

        public int value687()
        {
            throw null;
        }

        public int value688()
        {
            throw null;
        }

        public int value689()
        {
            throw null;
        }

        public int value690()
        {
            throw null;
        }

        public int value691()
        {
            throw null;
        }

        public int value692()
        {
            throw null;
        }

        public int value693()
        {
            throw null;
        }

        public int value694()
        {
            throw null;
        }

        public int value695()
        {
            throw null;
        }

        public int value696()
        {
            throw null;
        }

        public int value697()
        {
            throw null;
        }

        public int value698()
        {
            throw null;
        }

        public int value699()
        {
            throw null;
        }

        /**
         * Returns -1, first of the pair 700/714.
         */
        public int value700()
        {
            return -1;
        }

        public int value701()
        {
            throw null;
        }

        public int value702()
        {
            throw null;
        }

        public int value703()
        {
            throw null;
        }

        public int value704()
        {
            throw null;
        }

        public int value705()
        {
            throw null;
        }

        public int value706()
        {
            throw null;
        }

        public int value707()
        {
            throw null;
        }

        public int value708()
        {
            throw null;
        }

        public int value709()
        {
            throw null;
        }

        public int value710()
        {
            throw null;
        }

        public int value711()
        {
            throw null;
        }

        public int value712()
        {
            throw null;
        }

        public int value713()
        {
            throw null;
        }

        /**
         * Returns -1, and 714 = 700 + 14. It is the last returning entry, since value715 to
         * value728 all throw.
         */
        public int value714()
        {
            return -1;
        }

        public int value715()
        {
            throw null;
        }

        public int value716()
        {
            throw null;
        }

        public int value717()
        {
            throw null;
        }

        public int value718()
        {
            throw null;
        }

        public int value719()
        {
            throw null;
        }

        public int value720()
        {
            throw null;
        }

        public int value721()
        {
            throw null;
        }

        public int value722()
        {
            throw null;
        }

        public int value723()
        {
            throw null;
        }

        public int value724()
        {
            throw null;
        }

        public int value725()
        {
            throw null;
        }

        public int value726()
        {
            throw null;
        }

        public int value727()
        {
            throw null;
        }

        /**
         * Last of the 728 entries, and it throws. A scan from value1 ending here therefore sees
         * fourteen -1 results and 714 exceptions.
         */
        public int value728()
        {
            throw null;
        }
    }

    /**
     * Twenty-four accessors split into two runs: value1 to value19 throw and value20 to value24
     * return -1. The boundary is fixed by each method body, so a caller can find it only by entry
     * number, 20 being the first that returns.
     */
    public class MixedValueTable
    {
        /**
         * Throws, as does every entry below value20.
         */
        public int value1()
        {
            throw null;
        }

        public int value2()
        {
            throw null;
        }

        public int value3()
        {
            throw null;
        }

        public int value4()
        {
            throw null;
        }

        public int value5()
        {
            throw null;
        }

        public int value6()
        {
            throw null;
        }

        public int value7()
        {
            throw null;
        }

        public int value8()
        {
            throw null;
        }

        public int value9()
        {
            throw null;
        }

        public int value10()
        {
            throw null;
        }

        public int value11()
        {
            throw null;
        }

        public int value12()
        {
            throw null;
        }

        public int value13()
        {
            throw null;
        }

        public int value14()
        {
            throw null;
        }

        public int value15()
        {
            throw null;
        }

        public int value16()
        {
            throw null;
        }

        public int value17()
        {
            throw null;
        }

        public int value18()
        {
            throw null;
        }

        /**
         * Last throwing entry. The next one, value20, returns.
         */
        public int value19()
        {
            throw null;
        }

        /**
         * Returns the literal -1, and each entry from here to value24 does the same, so summing
         * value20() through value24() gives 5 × -1 = -5.
         */
        public int value20()
        {
            return -1;
        }

        public int value21()
        {
            return -1;
        }

        public int value22()
        {
            return -1;
        }

        public int value23()
        {
            return -1;
        }

        /**
         * Last entry, -1 like the four before it. There is no value25, so a call by that name
         * fails to compile rather than at run time.
         */
        public int value24()
        {
            return -1;
        }
    }

    /**
     * Throws instead of returning an AudioFlags, so the declared return type is never produced. A
     * caller chaining factory.audioFlags().audioFlag1() fails at this first call, before
     * audioFlag1 runs.
     */
    public AudioFlags audioFlags()
    {
        throw null;
    }

    /**
     * Throws through throw null like audioFlags. To reach a VideoFlags, a caller uses factory.new
     * VideoFlags(), which works because the implicit constructor does nothing but call Object's.
     */
    public VideoFlags videoFlags()
    {
        throw null;
    }

    /**
     * The one accessor that completes normally. It builds a new CallBuilder bound to this factory
     * on every call, so two calls give two distinct objects: for CallBuilder a = f.callBuilder()
     * and b = f.callBuilder(), a == b is false. Each result keeps this factory reachable for as
     * long as the builder is.
     */
    public CallBuilder callBuilder()
    {
        return new CallBuilder();
    }

    /**
     * Throws before any CallListener is built, in contrast to callBuilder, which constructs its
     * own empty type.
     */
    public CallListener callListener()
    {
        throw null;
    }

    /**
     * Throws, so monitor() is reachable only through a directly built CallMonitor, and that call
     * throws too.
     */
    public CallMonitor callMonitor()
    {
        throw null;
    }

    /**
     * Throws the same way. A caller that wraps it in try/catch ends with no CallProbe at all.
     */
    public CallProbe callProbe()
    {
        throw null;
    }

    /**
     * Throws instead of yielding the fifty-entry ValueTable. Since each ValueTable entry also
     * throws, no chain through this type returns an int.
     */
    public ValueTable valueTable()
    {
        throw null;
    }

    /**
     * Throws. Code wanting value83 or value150, the -1 entries, must build the table itself:
     * factory.new ExtendedValueTable().value83() yields -1.
     */
    public ExtendedValueTable extendedValueTable()
    {
        throw null;
    }

    /**
     * Throws, so factory.new BasicValueTable().value20() is the path that yields -1.
     */
    public BasicValueTable basicValueTable()
    {
        throw null;
    }

    /**
     * Throws. Since every SmallValueTable entry throws as well, no call sequence starting here
     * returns an int.
     */
    public SmallValueTable smallValueTable()
    {
        throw null;
    }

    /**
     * Throws, so the fourteen -1 entries of LargeValueTable are reached only via factory.new
     * LargeValueTable().
     */
    public LargeValueTable largeValueTable()
    {
        throw null;
    }

    /**
     * Last accessor, throwing like the rest apart from callBuilder. factory.new
     * MixedValueTable().value22() returns -1, while the same call made through this accessor fails
     * first.
     */
    public MixedValueTable mixedValueTable()
    {
        throw null;
    }
}
