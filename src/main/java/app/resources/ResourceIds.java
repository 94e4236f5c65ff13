/*
 * Holds seventy-seven static int arrays of attribute ids, plus int fields that name positions
 * inside those arrays. The class has no methods and cannot be instantiated, because it is abstract
 * and every member is static. A reader pairs an array with one of its own index fields. For
 * example, ATTRS_04[ATTRS_04_INDEX_10] yields 2130968686, the eleventh element. Every array is in
 * ascending numeric order, and each index field holds the position it names, so the arrays and
 * their index fields must be edited together. All members are plain public statics that every
 * caller shares while the class is loaded.
 */
package app.resources;

/**
 * Styleable attribute id arrays, each with the positions of its attributes
 * (ATTRS_NN_INDEX_K is index K into ATTRS_NN).
 */
public abstract class ResourceIds {
  /**
   * The index fields are interleaved across arrays rather than grouped, so one array's fields are
   * scattered through this block. In each field, the value equals the K in its name. None is
   * final, so each is read from the class at run time instead of being inlined into callers as a
   * compile-time constant, and none can serve as a switch case label. Any code may reassign one,
   * and every later reader then sees the new value.
   */
  public static int ATTRS_04_INDEX_10 = 10;
  /**
   * A field with no initializer, such as this one and every other INDEX_0, takes the Java default
   * of 0. That is the first position of its array; for ATTRS_10 the element there is 16842804.
   */
  public static int ATTRS_10_INDEX_0;
  public static int ATTRS_34_INDEX_20 = 20;
  public static int ATTRS_41_INDEX_6 = 6;
  public static int ATTRS_52_INDEX_10 = 10;
  public static int ATTRS_66_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_26 = 26;
  public static int ATTRS_04_INDEX_11 = 11;
  public static int ATTRS_10_INDEX_1 = 1;
  public static int ATTRS_34_INDEX_21 = 21;
  public static int ATTRS_41_INDEX_7 = 7;
  public static int ATTRS_52_INDEX_11 = 11;
  public static int ATTRS_66_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_27 = 27;
  public static int ATTRS_04_INDEX_12 = 12;
  /**
   * Not every position has a field. ATTRS_10 names positions 0, 1 and 3 but not 2.
   * ATTRS_10[ATTRS_10_INDEX_3] therefore reads ATTRS_10[3], which is 16842923, and position 2
   * (16842904) has no name here.
   */
  public static int ATTRS_10_INDEX_3 = 3;
  public static int ATTRS_34_INDEX_22 = 22;
  public static int ATTRS_41_INDEX_8 = 8;
  public static int ATTRS_66_INDEX_4 = 4;
  public static int ATTRS_75_INDEX_28 = 28;
  public static int ATTRS_04_INDEX_13 = 13;
  public static int ATTRS_10_INDEX_4 = 4;
  public static int ATTRS_34_INDEX_23 = 23;
  public static int ATTRS_41_INDEX_9 = 9;
  /**
   * ATTRS_53 has a field for each of its 24 positions, 0 through 23. ATTRS_53_INDEX_23 lands on
   * its last element, 2130969587. Inserting or removing an id ahead of any position would leave
   * these fields pointing at a neighbouring id.
   */
  public static int ATTRS_53_INDEX_0;
  public static int ATTRS_66_INDEX_5 = 5;
  public static int ATTRS_75_INDEX_29 = 29;
  public static int ATTRS_04_INDEX_14 = 14;
  public static int ATTRS_10_INDEX_5 = 5;
  /**
   * ATTRS_19 holds two ids, and its two fields cover both valid positions, 0 and 1.
   */
  public static int ATTRS_19_INDEX_0;
  /**
   * ATTRS_34 has no field for position 24, so its named indices run 0 to 23 and then 25 to 27.
   * Position 23 holds 2130969819 and the unnamed position 24 holds 2130969830.
   */
  public static int ATTRS_34_INDEX_25 = 25;
  public static int ATTRS_41_INDEX_10 = 10;
  public static int ATTRS_53_INDEX_1 = 1;
  public static int ATTRS_66_INDEX_6 = 6;
  public static int ATTRS_75_INDEX_30 = 30;
  public static int ATTRS_04_INDEX_15 = 15;
  public static int ATTRS_10_INDEX_6 = 6;
  public static int ATTRS_19_INDEX_1 = 1;
  public static int ATTRS_34_INDEX_26 = 26;
  public static int ATTRS_53_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_31 = 31;
  public static int ATTRS_04_INDEX_16 = 16;
  public static int ATTRS_10_INDEX_7 = 7;
  public static int ATTRS_34_INDEX_27 = 27;
  public static int ATTRS_53_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_32 = 32;
  public static int ATTRS_04_INDEX_17 = 17;
  public static int ATTRS_10_INDEX_8 = 8;
  /**
   * ATTRS_43 has five elements, but its fields name only positions 0 to 3. Its last id, 2130969376
   * at position 4, has no named index.
   */
  public static int ATTRS_43_INDEX_0;
  public static int ATTRS_53_INDEX_4 = 4;
  public static int ATTRS_75_INDEX_33 = 33;
  public static int ATTRS_04_INDEX_18 = 18;
  public static int ATTRS_10_INDEX_9 = 9;
  /**
   * ATTRS_21 has a single element, so 0 is its only valid index. Using any larger value on that
   * array would throw ArrayIndexOutOfBoundsException.
   */
  public static int ATTRS_21_INDEX_0;
  public static int ATTRS_35_INDEX_0;
  public static int ATTRS_43_INDEX_1 = 1;
  public static int ATTRS_53_INDEX_5 = 5;
  public static int ATTRS_69_INDEX_0;
  public static int ATTRS_75_INDEX_34 = 34;
  public static int ATTRS_04_INDEX_19 = 19;
  public static int ATTRS_10_INDEX_10 = 10;
  public static int ATTRS_35_INDEX_1 = 1;
  public static int ATTRS_43_INDEX_2 = 2;
  public static int ATTRS_53_INDEX_6 = 6;
  public static int ATTRS_69_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_35 = 35;
  public static int ATTRS_04_INDEX_20 = 20;
  public static int ATTRS_10_INDEX_11 = 11;
  public static int ATTRS_35_INDEX_2 = 2;
  public static int ATTRS_43_INDEX_3 = 3;
  public static int ATTRS_53_INDEX_7 = 7;
  public static int ATTRS_69_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_36 = 36;
  public static int ATTRS_04_INDEX_21 = 21;
  public static int ATTRS_10_INDEX_12 = 12;
  public static int ATTRS_35_INDEX_3 = 3;
  public static int ATTRS_53_INDEX_8 = 8;
  public static int ATTRS_69_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_37 = 37;
  public static int ATTRS_04_INDEX_22 = 22;
  public static int ATTRS_10_INDEX_13 = 13;
  public static int ATTRS_24_INDEX_0;
  public static int ATTRS_35_INDEX_4 = 4;
  /**
   * An index is meaningful only for its own array. The id 2130970174 is position 1 of ATTRS_44
   * (ATTRS_44_INDEX_1) but position 10 of ATTRS_41 (ATTRS_41_INDEX_10). Pairing ATTRS_44 with
   * ATTRS_41_INDEX_10 would therefore index past its two elements and throw.
   */
  public static int ATTRS_44_INDEX_0;
  public static int ATTRS_53_INDEX_9 = 9;
  public static int ATTRS_69_INDEX_4 = 4;
  public static int ATTRS_75_INDEX_38 = 38;
  public static int ATTRS_04_INDEX_23 = 23;
  public static int ATTRS_10_INDEX_14 = 14;
  public static int ATTRS_24_INDEX_1 = 1;
  public static int ATTRS_35_INDEX_5 = 5;
  public static int ATTRS_44_INDEX_1 = 1;
  public static int ATTRS_53_INDEX_10 = 10;
  public static int ATTRS_69_INDEX_5 = 5;
  public static int ATTRS_75_INDEX_39 = 39;
  public static int ATTRS_04_INDEX_24 = 24;
  public static int ATTRS_10_INDEX_15 = 15;
  public static int ATTRS_24_INDEX_2 = 2;
  public static int ATTRS_35_INDEX_6 = 6;
  public static int ATTRS_53_INDEX_11 = 11;
  public static int ATTRS_69_INDEX_6 = 6;
  public static int ATTRS_75_INDEX_40 = 40;
  public static int ATTRS_04_INDEX_25 = 25;
  public static int ATTRS_10_INDEX_16 = 16;
  public static int ATTRS_35_INDEX_7 = 7;
  /**
   * ATTRS_45 holds just the pair 2130969819 and 2130969830. The same pair sits side by side in
   * many larger arrays, for example at positions 23 and 24 of ATTRS_08 and at positions 6 and 7 of
   * ATTRS_66.
   */
  public static int ATTRS_45_INDEX_0;
  public static int ATTRS_53_INDEX_12 = 12;
  public static int ATTRS_69_INDEX_7 = 7;
  public static int ATTRS_75_INDEX_41 = 41;
  public static int ATTRS_04_INDEX_26 = 26;
  public static int ATTRS_10_INDEX_17 = 17;
  public static int ATTRS_45_INDEX_1 = 1;
  public static int ATTRS_53_INDEX_13 = 13;
  public static int ATTRS_69_INDEX_8 = 8;
  public static int ATTRS_75_INDEX_42 = 42;
  public static int ATTRS_04_INDEX_27 = 27;
  public static int ATTRS_10_INDEX_18 = 18;
  public static int ATTRS_36_INDEX_0;
  public static int ATTRS_53_INDEX_14 = 14;
  public static int ATTRS_69_INDEX_9 = 9;
  public static int ATTRS_75_INDEX_43 = 43;
  public static int ATTRS_10_INDEX_19 = 19;
  public static int ATTRS_36_INDEX_1 = 1;
  public static int ATTRS_46_INDEX_0;
  public static int ATTRS_53_INDEX_15 = 15;
  public static int ATTRS_75_INDEX_44 = 44;
  public static int ATTRS_10_INDEX_20 = 20;
  public static int ATTRS_46_INDEX_1 = 1;
  public static int ATTRS_53_INDEX_16 = 16;
  public static int ATTRS_70_INDEX_0;
  public static int ATTRS_75_INDEX_45 = 45;
  public static int ATTRS_10_INDEX_21 = 21;
  /**
   * ATTRS_37 has eight elements but named positions 0, 2, 4 and 7 only. Index 7 is its last id,
   * 2130969873.
   */
  public static int ATTRS_37_INDEX_0;
  public static int ATTRS_53_INDEX_17 = 17;
  public static int ATTRS_75_INDEX_46 = 46;
  /**
   * ATTRS_07 has five elements, and only positions 0 and 2 are named. ATTRS_07_INDEX_2 selects
   * 2130969336.
   */
  public static int ATTRS_07_INDEX_0;
  public static int ATTRS_10_INDEX_22 = 22;
  public static int ATTRS_37_INDEX_2 = 2;
  public static int ATTRS_53_INDEX_18 = 18;
  public static int ATTRS_75_INDEX_47 = 47;
  public static int ATTRS_07_INDEX_2 = 2;
  public static int ATTRS_10_INDEX_23 = 23;
  public static int ATTRS_37_INDEX_4 = 4;
  public static int ATTRS_48_INDEX_0;
  public static int ATTRS_53_INDEX_19 = 19;
  public static int ATTRS_75_INDEX_48 = 48;
  public static int ATTRS_10_INDEX_24 = 24;
  public static int ATTRS_37_INDEX_7 = 7;
  public static int ATTRS_48_INDEX_1 = 1;
  public static int ATTRS_53_INDEX_20 = 20;
  public static int ATTRS_75_INDEX_49 = 49;
  /**
   * ATTRS_08 has 26 elements, and its fields name 0 through 23 and then 25. ATTRS_08_INDEX_25
   * selects its last id, 2130969842. Position 24 (2130969830) is unnamed.
   */
  public static int ATTRS_08_INDEX_0;
  public static int ATTRS_10_INDEX_25 = 25;
  public static int ATTRS_33_INDEX_0;
  public static int ATTRS_48_INDEX_2 = 2;
  public static int ATTRS_53_INDEX_21 = 21;
  public static int ATTRS_74_INDEX_0;
  public static int ATTRS_75_INDEX_50 = 50;
  public static int ATTRS_08_INDEX_1 = 1;
  public static int ATTRS_10_INDEX_26 = 26;
  public static int ATTRS_33_INDEX_1 = 1;
  /**
   * ATTRS_38 has eleven elements, and its fields begin at 1 rather than 0. Neither position 0 nor
   * position 6 is named; position 10 is its last, 2130970220.
   */
  public static int ATTRS_38_INDEX_1 = 1;
  public static int ATTRS_48_INDEX_3 = 3;
  public static int ATTRS_53_INDEX_22 = 22;
  public static int ATTRS_75_INDEX_51 = 51;
  public static int ATTRS_08_INDEX_2 = 2;
  public static int ATTRS_10_INDEX_27 = 27;
  public static int ATTRS_33_INDEX_2 = 2;
  public static int ATTRS_38_INDEX_2 = 2;
  public static int ATTRS_48_INDEX_4 = 4;
  public static int ATTRS_53_INDEX_23 = 23;
  /**
   * ATTRS_75_INDEX_0 is declared far below the other ATTRS_75 fields. Each initializer is a
   * literal or the default, so declaration order has no effect on any value.
   */
  public static int ATTRS_75_INDEX_0;
  public static int ATTRS_75_INDEX_52 = 52;
  public static int ATTRS_01_INDEX_0;
  public static int ATTRS_08_INDEX_3 = 3;
  public static int ATTRS_10_INDEX_28 = 28;
  public static int ATTRS_33_INDEX_3 = 3;
  public static int ATTRS_38_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_53 = 53;
  public static int ATTRS_01_INDEX_1 = 1;
  public static int ATTRS_08_INDEX_4 = 4;
  public static int ATTRS_10_INDEX_29 = 29;
  public static int ATTRS_33_INDEX_4 = 4;
  public static int ATTRS_38_INDEX_4 = 4;
  public static int ATTRS_49_INDEX_0;
  public static int ATTRS_75_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_54 = 54;
  public static int ATTRS_01_INDEX_2 = 2;
  public static int ATTRS_08_INDEX_5 = 5;
  public static int ATTRS_10_INDEX_30 = 30;
  public static int ATTRS_33_INDEX_5 = 5;
  public static int ATTRS_38_INDEX_5 = 5;
  public static int ATTRS_49_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_55 = 55;
  public static int ATTRS_01_INDEX_3 = 3;
  public static int ATTRS_08_INDEX_6 = 6;
  public static int ATTRS_10_INDEX_31 = 31;
  public static int ATTRS_33_INDEX_6 = 6;
  public static int ATTRS_38_INDEX_7 = 7;
  public static int ATTRS_49_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_4 = 4;
  public static int ATTRS_75_INDEX_56 = 56;
  public static int ATTRS_01_INDEX_4 = 4;
  public static int ATTRS_08_INDEX_7 = 7;
  public static int ATTRS_10_INDEX_32 = 32;
  public static int ATTRS_38_INDEX_8 = 8;
  public static int ATTRS_75_INDEX_5 = 5;
  public static int ATTRS_75_INDEX_57 = 57;
  public static int ATTRS_01_INDEX_5 = 5;
  public static int ATTRS_08_INDEX_8 = 8;
  public static int ATTRS_10_INDEX_33 = 33;
  public static int ATTRS_34_INDEX_0;
  public static int ATTRS_38_INDEX_9 = 9;
  public static int ATTRS_50_INDEX_0;
  public static int ATTRS_58_INDEX_0;
  public static int ATTRS_75_INDEX_6 = 6;
  public static int ATTRS_75_INDEX_58 = 58;
  public static int ATTRS_01_INDEX_6 = 6;
  public static int ATTRS_08_INDEX_9 = 9;
  public static int ATTRS_10_INDEX_34 = 34;
  public static int ATTRS_34_INDEX_1 = 1;
  public static int ATTRS_38_INDEX_10 = 10;
  public static int ATTRS_50_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_7 = 7;
  public static int ATTRS_75_INDEX_59 = 59;
  public static int ATTRS_01_INDEX_7 = 7;
  public static int ATTRS_08_INDEX_10 = 10;
  public static int ATTRS_10_INDEX_35 = 35;
  public static int ATTRS_34_INDEX_2 = 2;
  public static int ATTRS_50_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_8 = 8;
  public static int ATTRS_75_INDEX_60 = 60;
  public static int ATTRS_01_INDEX_8 = 8;
  public static int ATTRS_08_INDEX_11 = 11;
  public static int ATTRS_10_INDEX_36 = 36;
  public static int ATTRS_34_INDEX_3 = 3;
  public static int ATTRS_39_INDEX_0;
  public static int ATTRS_75_INDEX_9 = 9;
  public static int ATTRS_75_INDEX_61 = 61;
  public static int ATTRS_08_INDEX_12 = 12;
  public static int ATTRS_10_INDEX_37 = 37;
  public static int ATTRS_34_INDEX_4 = 4;
  public static int ATTRS_39_INDEX_1 = 1;
  public static int ATTRS_51_INDEX_0;
  public static int ATTRS_61_INDEX_0;
  public static int ATTRS_75_INDEX_10 = 10;
  public static int ATTRS_75_INDEX_62 = 62;
  public static int ATTRS_08_INDEX_13 = 13;
  public static int ATTRS_10_INDEX_38 = 38;
  public static int ATTRS_34_INDEX_5 = 5;
  public static int ATTRS_39_INDEX_2 = 2;
  public static int ATTRS_51_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_11 = 11;
  /**
   * The ATTRS_75 fields jump from 62 to 65. Positions 63 and 64 of ATTRS_75 hold 2130969819 and
   * 2130969830 and have no named index.
   */
  public static int ATTRS_75_INDEX_65 = 65;
  public static int ATTRS_03_INDEX_0;
  public static int ATTRS_08_INDEX_14 = 14;
  public static int ATTRS_10_INDEX_39 = 39;
  public static int ATTRS_34_INDEX_6 = 6;
  public static int ATTRS_39_INDEX_3 = 3;
  public static int ATTRS_51_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_12 = 12;
  public static int ATTRS_75_INDEX_66 = 66;
  public static int ATTRS_03_INDEX_1 = 1;
  public static int ATTRS_08_INDEX_15 = 15;
  /**
   * The ATTRS_10 fields skip 40 and go from 39 to 41. ATTRS_10_INDEX_41 reads 2130969830, and
   * position 40 is 2130969819.
   */
  public static int ATTRS_10_INDEX_41 = 41;
  public static int ATTRS_34_INDEX_7 = 7;
  public static int ATTRS_39_INDEX_4 = 4;
  public static int ATTRS_51_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_13 = 13;
  public static int ATTRS_75_INDEX_67 = 67;
  public static int ATTRS_03_INDEX_2 = 2;
  public static int ATTRS_08_INDEX_16 = 16;
  public static int ATTRS_10_INDEX_42 = 42;
  public static int ATTRS_34_INDEX_8 = 8;
  public static int ATTRS_39_INDEX_5 = 5;
  public static int ATTRS_51_INDEX_4 = 4;
  public static int ATTRS_64_INDEX_0;
  public static int ATTRS_75_INDEX_14 = 14;
  public static int ATTRS_75_INDEX_68 = 68;
  public static int ATTRS_08_INDEX_17 = 17;
  public static int ATTRS_10_INDEX_43 = 43;
  public static int ATTRS_34_INDEX_9 = 9;
  public static int ATTRS_39_INDEX_6 = 6;
  public static int ATTRS_64_INDEX_1 = 1;
  public static int ATTRS_75_INDEX_15 = 15;
  public static int ATTRS_75_INDEX_69 = 69;
  public static int ATTRS_04_INDEX_0;
  public static int ATTRS_08_INDEX_18 = 18;
  public static int ATTRS_34_INDEX_10 = 10;
  public static int ATTRS_39_INDEX_7 = 7;
  /**
   * ATTRS_52 has twelve elements, and its fields name every position from 0 to 11.
   * ATTRS_52_INDEX_11 reads its last id, 2130969819.
   */
  public static int ATTRS_52_INDEX_0;
  public static int ATTRS_64_INDEX_2 = 2;
  public static int ATTRS_75_INDEX_16 = 16;
  public static int ATTRS_75_INDEX_70 = 70;
  public static int ATTRS_04_INDEX_1 = 1;
  public static int ATTRS_08_INDEX_19 = 19;
  public static int ATTRS_34_INDEX_11 = 11;
  public static int ATTRS_39_INDEX_8 = 8;
  public static int ATTRS_52_INDEX_1 = 1;
  public static int ATTRS_64_INDEX_3 = 3;
  public static int ATTRS_75_INDEX_17 = 17;
  public static int ATTRS_75_INDEX_71 = 71;
  public static int ATTRS_04_INDEX_2 = 2;
  public static int ATTRS_08_INDEX_20 = 20;
  public static int ATTRS_34_INDEX_12 = 12;
  public static int ATTRS_39_INDEX_9 = 9;
  public static int ATTRS_52_INDEX_2 = 2;
  public static int ATTRS_64_INDEX_4 = 4;
  public static int ATTRS_75_INDEX_18 = 18;
  public static int ATTRS_75_INDEX_72 = 72;
  public static int ATTRS_04_INDEX_3 = 3;
  public static int ATTRS_08_INDEX_21 = 21;
  public static int ATTRS_13_INDEX_0;
  public static int ATTRS_34_INDEX_13 = 13;
  public static int ATTRS_52_INDEX_3 = 3;
  public static int ATTRS_64_INDEX_5 = 5;
  public static int ATTRS_75_INDEX_19 = 19;
  public static int ATTRS_75_INDEX_73 = 73;
  public static int ATTRS_04_INDEX_4 = 4;
  public static int ATTRS_08_INDEX_22 = 22;
  public static int ATTRS_13_INDEX_1 = 1;
  public static int ATTRS_34_INDEX_14 = 14;
  public static int ATTRS_52_INDEX_4 = 4;
  public static int ATTRS_64_INDEX_6 = 6;
  public static int ATTRS_75_INDEX_20 = 20;
  public static int ATTRS_75_INDEX_74 = 74;
  public static int ATTRS_04_INDEX_5 = 5;
  public static int ATTRS_08_INDEX_23 = 23;
  public static int ATTRS_34_INDEX_15 = 15;
  public static int ATTRS_41_INDEX_0;
  public static int ATTRS_52_INDEX_5 = 5;
  public static int ATTRS_64_INDEX_7 = 7;
  public static int ATTRS_75_INDEX_21 = 21;
  public static int ATTRS_04_INDEX_6 = 6;
  public static int ATTRS_08_INDEX_25 = 25;
  public static int ATTRS_14_INDEX_0;
  public static int ATTRS_34_INDEX_16 = 16;
  public static int ATTRS_41_INDEX_1 = 1;
  public static int ATTRS_52_INDEX_6 = 6;
  public static int ATTRS_64_INDEX_8 = 8;
  public static int ATTRS_75_INDEX_22 = 22;
  /**
   * ATTRS_76 has three elements, and its fields name all of them, 0 through 2.
   */
  public static int ATTRS_76_INDEX_0;
  public static int ATTRS_04_INDEX_7 = 7;
  public static int ATTRS_14_INDEX_1 = 1;
  public static int ATTRS_34_INDEX_17 = 17;
  public static int ATTRS_41_INDEX_2 = 2;
  public static int ATTRS_52_INDEX_7 = 7;
  public static int ATTRS_64_INDEX_9 = 9;
  public static int ATTRS_75_INDEX_23 = 23;
  public static int ATTRS_76_INDEX_1 = 1;
  public static int ATTRS_04_INDEX_8 = 8;
  /**
   * ATTRS_09 has eleven elements, but only position 0, 2130968766, has a named index.
   */
  public static int ATTRS_09_INDEX_0;
  public static int ATTRS_14_INDEX_2 = 2;
  public static int ATTRS_34_INDEX_18 = 18;
  public static int ATTRS_41_INDEX_3 = 3;
  public static int ATTRS_52_INDEX_8 = 8;
  public static int ATTRS_75_INDEX_24 = 24;
  public static int ATTRS_76_INDEX_2 = 2;
  public static int ATTRS_04_INDEX_9 = 9;
  public static int ATTRS_34_INDEX_19 = 19;
  public static int ATTRS_41_INDEX_4 = 4;
  public static int ATTRS_52_INDEX_9 = 9;
  public static int ATTRS_75_INDEX_25 = 25;

  /**
   * Each array lists its ids in ascending numeric order, and the index fields above depend on that
   * exact order. Adding an id in the middle shifts every later position by one, so each affected
   * field of that array must be renumbered. Neither the array references nor their elements are
   * final, so any code can replace an array or overwrite an element, and all readers see the
   * change.
   */
  public static int[] ATTRS_01 = {16842964, 16843919, 16844096, 2130969095, 2130969129, 2130969452, 2130969453,
      2130969454, 2130969924};
  public static int[] ATTRS_02 = {2130969914, 2130969915, 2130969919, 2130969920};
  public static int[] ATTRS_03 = {2130969448, 2130969449, 2130969450};
  /**
   * ATTRS_04 has 28 elements, and its fields name every position from 0 to 27. ATTRS_04_INDEX_27
   * selects 2130970179.
   */
  public static int[] ATTRS_04 = {2130968648, 2130968666, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681,
      2130968682, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691,
      2130968692, 2130968693, 2130968694, 2130969287, 2130969288, 2130969374, 2130969578, 2130969582, 2130969666,
      2130969668, 2130970178, 2130970179};
  public static int[] ATTRS_05 = {16843065, 2130969270, 2130969313, 2130969316, 2130969321, 2130969593, 2130969843,
      2130969845, 2130970137, 2130970140, 2130970157, 2130970190, 2130970191, 2130970192, 2130970198, 2130970200,
      2130970201, 2130970202};
  public static int[] ATTRS_06 = {2130968624, 2130968675, 2130969095, 2130969168, 2130969169, 2130969170, 2130969171,
      2130969172, 2130969173, 2130969174, 2130969274, 2130969588, 2130969658, 2130969686, 2130969688, 2130969689,
      2130969762};
  public static int[] ATTRS_07 = {16843072, 2130968919, 2130969336, 2130969819, 2130969830};
  public static int[] ATTRS_08 = {16843039, 16843040, 16843840, 2130968675, 2130968703, 2130968704, 2130968705,
      2130968706, 2130968707, 2130968708, 2130968709, 2130968711, 2130968712, 2130968713, 2130968714, 2130969247,
      2130969514, 2130969515, 2130969516, 2130969686, 2130969688, 2130969689, 2130969693, 2130969819, 2130969830,
      2130969842};
  public static int[] ATTRS_09 = {2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772,
      2130968773, 2130968774, 2130968775, 2130968776};
  /**
   * ATTRS_10 has 44 elements, so its valid indices run from 0 to 43. ATTRS_10_INDEX_43 selects the
   * last id, 2130970067.
   */
  public static int[] ATTRS_10 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 16844144,
      2130968786, 2130968787, 2130968791, 2130968792, 2130968795, 2130968796, 2130968797, 2130968799, 2130968800,
      2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968810, 2130968811, 2130968812, 2130968814,
      2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130969117, 2130969238,
      2130969271, 2130969291, 2130969296, 2130969772, 2130969819, 2130969830, 2130969848, 2130970052, 2130970067};
  public static int[] ATTRS_11 = {2130968785, 2130968806, 2130968807, 2130968808, 2130969816, 2130969872,
      2130969873};
  public static int[] ATTRS_12 = {2130969312, 2130969315, 2130969317, 2130969319, 2130969320};
  public static int[] ATTRS_13 = {2130968826, 2130968829};
  public static int[] ATTRS_14 = {2130968827, 2130969550, 2130969817};
  public static int[] ATTRS_15 = {2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968960,
      2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
      2130969149, 2130969150, 2130969167, 2130969240, 2130969581, 2130969794, 2130969796, 2130969925, 2130969937,
      2130969939, 2130970104, 2130970106, 2130970107, 2130970114, 2130970115, 2130970118, 2130970122};
  public static int[] ATTRS_16 = {2130969384, 2130969385};
  public static int[] ATTRS_17 = {2130968675, 2130969686, 2130969693};
  public static int[] ATTRS_18 = {2130968841, 2130969095, 2130969157, 2130969158, 2130969271, 2130969848,
      2130969861};
  public static int[] ATTRS_19 = {2130968701, 2130968702};
  public static int[] ATTRS_20 = {16842766, 2130968675, 2130968676, 2130968719, 2130969095, 2130969117, 2130969175,
      2130969176, 2130969271, 2130969289, 2130969580, 2130969733, 2130969772, 2130969819, 2130969830, 2130969848,
      2130970172};
  /**
   * ATTRS_21 holds the same single id as the first element of ATTRS_19, but it is a separate array
   * object. Writing into one does not change the other.
   */
  public static int[] ATTRS_21 = {2130968701};
  public static int[] ATTRS_22 = {2130968675, 2130969512, 2130969514, 2130969515, 2130969516};
  public static int[] ATTRS_23 = {2130969284, 2130969457};
  public static int[] ATTRS_24 = {16843017, 16843264, 2130969242};
  public static int[] ATTRS_25 = {2130969512, 2130969514, 2130969515, 2130969516, 2130969686, 2130969688, 2130969689,
      2130969691, 2130969693};
  public static int[] ATTRS_26 = {2130969311, 2130969318, 2130970153, 2130970155, 2130970156};
  public static int[] ATTRS_27 = {2130969951};
  public static int[] ATTRS_28 = {2130969921};
  public static int[] ATTRS_29 = {2130969591, 2130969735};
  public static int[] ATTRS_30 = {2130968927, 2130968928, 2130968943, 2130969316, 2130969320, 2130969593,
      2130969845};
  public static int[] ATTRS_31 = {2130968668, 2130968669, 2130968670, 2130968671, 2130968675};
  public static int[] ATTRS_32 = {2130969517, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522};
  public static int[] ATTRS_33 = {16843296, 16843916, 2130969087, 2130969867, 2130969868, 2130969869, 2130969870};
  /**
   * ATTRS_34 has 28 elements. ATTRS_34_INDEX_27 selects its last id, 2130970120.
   */
  public static int[] ATTRS_34 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968675,
      2130968676, 2130968972, 2130969095, 2130969290, 2130969292, 2130969294, 2130969295, 2130969297, 2130969298,
      2130969676, 2130969772, 2130969809, 2130969810, 2130969811, 2130969812, 2130969819, 2130969830, 2130969928,
      2130969929, 2130970120};
  public static int[] ATTRS_35 = {16842766, 16843027, 2130968753, 2130969323, 2130969677, 2130969681, 2130969819,
      2130969830};
  /**
   * ATTRS_36 and ATTRS_57 have identical contents but are distinct arrays, so a write into one
   * leaves the other unchanged. Only ATTRS_36 has named index fields.
   */
  public static int[] ATTRS_36 = {2130969446, 2130969447};
  public static int[] ATTRS_37 = {16842766, 16843027, 2130968784, 2130969323, 2130969816, 2130969819, 2130969830,
      2130969873};
  public static int[] ATTRS_38 = {16843277, 2130968675, 2130969041, 2130969042, 2130969043, 2130969044, 2130969664,
      2130969749, 2130970218, 2130970219, 2130970220};
  public static int[] ATTRS_39 = {16843191, 16843192, 16843193, 16843194, 2130969333, 2130969347, 2130969348,
      2130969355, 2130969356, 2130969361};
  public static int[] ATTRS_40 = {16843237, 2130968761, 2130968786, 2130968788, 2130968789, 2130968790, 2130968791,
      2130969772, 2130969819, 2130969830, 2130969916, 2130969928, 2130969929};
  public static int[] ATTRS_41 = {16843015, 2130968745, 2130968747, 2130968749, 2130968750, 2130968756, 2130968777,
      2130968793, 2130969118, 2130969125, 2130970174};
  public static int[] ATTRS_42 = {2130969917, 2130969918};
  public static int[] ATTRS_43 = {2130969059, 2130969061, 2130969062, 2130969064, 2130969376};
  public static int[] ATTRS_44 = {2130968756, 2130970174};
  public static int[] ATTRS_45 = {2130969819, 2130969830};
  public static int[] ATTRS_46 = {2130969040, 2130969927};
  public static int[] ATTRS_47 = {2130970077, 2130970078, 2130970079, 2130970080, 2130970142, 2130970143,
      2130970144};
  public static int[] ATTRS_48 = {16843958, 16844144, 16844159, 2130969238, 2130969456};
  public static int[] ATTRS_49 = {16842804, 16844159, 2130969456};
  public static int[] ATTRS_50 = {2130968675, 2130968828, 2130969365};
  public static int[] ATTRS_51 = {2130969485, 2130969487, 2130969658, 2130969938, 2130970105};
  public static int[] ATTRS_52 = {16843093, 16843097, 16843173, 2130969130, 2130969131, 2130969132, 2130969133,
      2130969134, 2130969137, 2130969151, 2130969513, 2130969819};
  public static int[] ATTRS_53 = {2130968614, 2130968675, 2130969095, 2130969285, 2130969286, 2130969293, 2130969331,
      2130969332, 2130969334, 2130969337, 2130969339, 2130969340, 2130969344, 2130969345, 2130969346, 2130969358,
      2130969359, 2130969360, 2130969361, 2130969369, 2130969370, 2130969373, 2130969585, 2130969587};
  public static int[] ATTRS_54 = {2130968840, 2130968952, 2130969129, 2130969136, 2130969138, 2130969139, 2130969263,
      2130969264, 2130969342, 2130969354, 2130969589, 2130969686, 2130969691, 2130969693, 2130969797, 2130969819,
      2130969830, 2130969935};
  public static int[] ATTRS_55 = {16842931, 16842964, 16842973, 16843039, 2130968722, 2130969061, 2130969062,
      2130969085, 2130969095, 2130969112, 2130969263, 2130969332, 2130969335, 2130969338, 2130969339, 2130969340,
      2130969341, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
      2130969357, 2130969359, 2130969361, 2130969362, 2130969587, 2130969819, 2130969830, 2130969911, 2130969931,
      2130969932, 2130969933, 2130969934, 2130970131};
  /**
   * ATTRS_56 holds one id, 2130969677. The same id is position 4 of ATTRS_35, which
   * ATTRS_35_INDEX_4 names.
   */
  public static int[] ATTRS_56 = {2130969677};
  public static int[] ATTRS_57 = {2130969446, 2130969447};
  public static int[] ATTRS_58 = {2130969550};
  public static int[] ATTRS_59 = {2130969594, 2130970177};
  public static int[] ATTRS_60 = {2130969324};
  public static int[] ATTRS_61 = {2130968710};
  public static int[] ATTRS_62 = {16842804, 16843039, 16843087, 16843088, 2130968623, 2130968675, 2130969046,
      2130969048, 2130969095, 2130969241, 2130969272, 2130969452, 2130969453, 2130969658, 2130969928, 2130969929,
      2130970049, 2130970103};
  public static int[] ATTRS_63 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968635,
      2130968636, 2130968651, 2130968664, 2130968675, 2130968830, 2130968918, 2130969047, 2130969066, 2130969248,
      2130969263, 2130969272, 2130969299, 2130969377, 2130969745, 2130969746, 2130969803, 2130969804, 2130969805,
      2130969936, 2130969948, 2130970173, 2130970187};
  public static int[] ATTRS_64 = {2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968974, 2130968975,
      2130968976, 2130968977, 2130968978};
  public static int[] ATTRS_65 = {2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959,
      2130969819, 2130969830, 2130969928, 2130969929};
  public static int[] ATTRS_66 = {16843039, 16843040, 16843840, 2130968675, 2130968703, 2130968966, 2130969819,
      2130969830};
  public static int[] ATTRS_67 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968778, 2130968961,
      2130969261, 2130969262, 2130969368, 2130969371, 2130969595, 2130970074, 2130970075, 2130970076, 2130970081,
      2130970082, 2130970083, 2130970087, 2130970088, 2130970089, 2130970090, 2130970091, 2130970095, 2130970096,
      2130970097, 2130970098, 2130970137, 2130970138, 2130970139, 2130970141, 2130970145, 2130970146, 2130970147,
      2130970148, 2130970149, 2130970150, 2130970151, 2130970152, 2130970154, 2130970156};
  public static int[] ATTRS_68 = {2130969876, 2130969877, 2130969878, 2130969879};
  public static int[] ATTRS_69 = {16843039, 2130968612, 2130968639, 2130968672, 2130968675, 2130968676, 2130969095,
      2130969576, 2130969819, 2130969830};
  /**
   * ATTRS_70 holds one id, and ATTRS_70_INDEX_0 is its only valid index.
   */
  public static int[] ATTRS_70 = {2130970203};
  public static int[] ATTRS_71 = {2130970174};
  public static int[] ATTRS_72 = {16842754, 16842994, 16843087};
  public static int[] ATTRS_73 = {2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962, 2130969963,
      2130969964, 2130969965, 2130969966, 2130969967, 2130969968, 2130969969, 2130969970, 2130969971, 2130969972,
      2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969980, 2130969981, 2130969983,
      2130969984, 2130969985};
  public static int[] ATTRS_74 = {2130970057};
  /**
   * ATTRS_75 has 75 elements, so its positions run from 0 to 74. ATTRS_75_INDEX_74 selects the
   * last id, 2130969947. ATTRS_75_INDEX_0 selects the first, 16842766.
   */
  public static int[] ATTRS_75 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968727,
      2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736,
      2130968737, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130969027, 2130969028,
      2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969119,
      2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969126, 2130969127, 2130969135, 2130969266,
      2130969267, 2130969268, 2130969269, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969697,
      2130969698, 2130969699, 2130969700, 2130969701, 2130969714, 2130969715, 2130969716, 2130969728, 2130969729,
      2130969730, 2130969819, 2130969830, 2130969904, 2130969905, 2130969906, 2130969907, 2130969908, 2130969909,
      2130969910, 2130969945, 2130969946, 2130969947};
  public static int[] ATTRS_76 = {16842804, 2130969113, 2130969116};
  /**
   * ATTRS_77 begins with 16842804, the same first id as ATTRS_10, ATTRS_49, ATTRS_62, ATTRS_63 and
   * ATTRS_76. Index 0 therefore reads that same id from each of these arrays.
   */
  public static int[] ATTRS_77 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968675,
      2130969847};
}
