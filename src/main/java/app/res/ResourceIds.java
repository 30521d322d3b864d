/*
 * Holds static lookup data and no behaviour: 409 int constants that are zero-based positions, and
 * 135 int arrays of positive ids. A caller reads an id as array[index] and picks both the array
 * and the constant, because nothing here links a given constant to a given array. The same id can
 * sit at different positions in different arrays, so a constant is correct only for the array it
 * was chosen for. The arrays are built once during class initialization, and no code here changes
 * them afterwards.
 */
package app.res;

/**
 * Attribute id arrays and the index constants into them.
 */
public final class ResourceIds {
  /**
   * Each value is a position, not an id, so repeated values are expected: ATTR_399 is also 9,
   * because two constants can refer to different arrays. These are static final ints with constant
   * initializers, so the compiler inlines them into calling classes. A changed value reaches a
   * caller only after that caller is recompiled.
   */
  public static final int ATTR_409 = 5;
  public static final int ATTR_408 = 9;
  public static final int ATTR_407 = 8;
  public static final int ATTR_406 = 1;
  public static final int ATTR_405 = 11;
  public static final int ATTR_404 = 19;
  /**
   * 28 is the last slot of a 29-element array such as STYLEABLE_1. Used on any array of 28 or
   * fewer elements, it throws ArrayIndexOutOfBoundsException.
   */
  public static final int ATTR_403 = 28;
  public static final int ATTR_402 = 6;
  public static final int ATTR_401 = 0;
  public static final int ATTR_400 = 10;
  public static final int ATTR_399 = 9;
  public static final int ATTR_398 = 2;
  public static final int ATTR_397 = 12;
  public static final int ATTR_396 = 20;
  public static final int ATTR_395 = 29;
  public static final int ATTR_394 = 7;
  public static final int ATTR_393 = 1;
  public static final int ATTR_392 = 11;
  public static final int ATTR_391 = 10;
  public static final int ATTR_390 = 3;
  public static final int ATTR_389 = 13;
  public static final int ATTR_388 = 0;
  public static final int ATTR_387 = 21;
  /**
   * 30 is one past the end of STYLEABLE_127, which holds 30 ids at indices 0 to 29. It falls
   * inside STYLEABLE_96, which holds 35.
   */
  public static final int ATTR_386 = 30;
  public static final int ATTR_385 = 8;
  public static final int ATTR_384 = 2;
  public static final int ATTR_383 = 12;
  public static final int ATTR_382 = 11;
  public static final int ATTR_381 = 4;
  public static final int ATTR_380 = 1;
  public static final int ATTR_379 = 22;
  public static final int ATTR_378 = 31;
  public static final int ATTR_377 = 0;
  public static final int ATTR_376 = 9;
  public static final int ATTR_375 = 3;
  public static final int ATTR_374 = 15;
  public static final int ATTR_373 = 12;
  public static final int ATTR_372 = 2;
  public static final int ATTR_371 = 23;
  public static final int ATTR_370 = 32;
  public static final int ATTR_369 = 1;
  public static final int ATTR_368 = 10;
  public static final int ATTR_367 = 4;
  public static final int ATTR_366 = 16;
  public static final int ATTR_365 = 13;
  /**
   * Index 0 exists in every array except STYLEABLE_4, which is empty, so even a 0 fails against
   * that one array.
   */
  public static final int ATTR_364 = 0;
  public static final int ATTR_363 = 0;
  public static final int ATTR_362 = 3;
  public static final int ATTR_361 = 24;
  public static final int ATTR_360 = 33;
  public static final int ATTR_359 = 2;
  public static final int ATTR_358 = 11;
  public static final int ATTR_357 = 5;
  public static final int ATTR_356 = 14;
  public static final int ATTR_355 = 1;
  public static final int ATTR_354 = 1;
  public static final int ATTR_353 = 4;
  public static final int ATTR_352 = 25;
  public static final int ATTR_351 = 34;
  public static final int ATTR_350 = 3;
  public static final int ATTR_349 = 12;
  public static final int ATTR_348 = 6;
  public static final int ATTR_347 = 0;
  public static final int ATTR_346 = 15;
  public static final int ATTR_345 = 2;
  public static final int ATTR_344 = 5;
  /**
   * 35 needs an array of at least 36 elements. Only STYLEABLE_18, 26, 35, 36, 38, 63 and 125 are
   * that long, so STYLEABLE_96, with exactly 35, is one short.
   */
  public static final int ATTR_343 = 35;
  public static final int ATTR_342 = 4;
  public static final int ATTR_341 = 13;
  public static final int ATTR_340 = 7;
  public static final int ATTR_339 = 16;
  public static final int ATTR_338 = 0;
  public static final int ATTR_337 = 3;
  public static final int ATTR_336 = 6;
  public static final int ATTR_335 = 0;
  public static final int ATTR_334 = 36;
  public static final int ATTR_333 = 5;
  public static final int ATTR_332 = 14;
  public static final int ATTR_331 = 8;
  public static final int ATTR_330 = 0;
  public static final int ATTR_329 = 19;
  public static final int ATTR_328 = 1;
  public static final int ATTR_327 = 4;
  public static final int ATTR_326 = 7;
  public static final int ATTR_325 = 1;
  public static final int ATTR_324 = 37;
  public static final int ATTR_323 = 6;
  public static final int ATTR_322 = 15;
  public static final int ATTR_321 = 9;
  public static final int ATTR_320 = 1;
  public static final int ATTR_319 = 20;
  public static final int ATTR_318 = 5;
  public static final int ATTR_317 = 8;
  public static final int ATTR_316 = 2;
  public static final int ATTR_315 = 38;
  public static final int ATTR_314 = 7;
  public static final int ATTR_313 = 16;
  public static final int ATTR_312 = 10;
  public static final int ATTR_311 = 0;
  public static final int ATTR_310 = 6;
  public static final int ATTR_309 = 9;
  public static final int ATTR_308 = 3;
  public static final int ATTR_307 = 39;
  public static final int ATTR_306 = 8;
  public static final int ATTR_305 = 17;
  public static final int ATTR_304 = 11;
  public static final int ATTR_303 = 0;
  public static final int ATTR_302 = 1;
  public static final int ATTR_301 = 7;
  public static final int ATTR_300 = 4;
  /**
   * 40 needs at least 41 elements. That is the same seven arrays as for 35, since STYLEABLE_26
   * holds 42 and still reaches index 41.
   */
  public static final int ATTR_299 = 40;
  public static final int ATTR_298 = 9;
  public static final int ATTR_297 = 18;
  public static final int ATTR_296 = 12;
  public static final int ATTR_295 = 1;
  public static final int ATTR_294 = 2;
  public static final int ATTR_293 = 8;
  public static final int ATTR_292 = 5;
  public static final int ATTR_291 = 41;
  public static final int ATTR_290 = 10;
  public static final int ATTR_289 = 19;
  public static final int ATTR_288 = 13;
  public static final int ATTR_287 = 0;
  public static final int ATTR_286 = 2;
  public static final int ATTR_285 = 9;
  public static final int ATTR_284 = 6;
  public static final int ATTR_283 = 42;
  public static final int ATTR_282 = 11;
  public static final int ATTR_281 = 20;
  public static final int ATTR_280 = 14;
  public static final int ATTR_279 = 1;
  public static final int ATTR_278 = 0;
  public static final int ATTR_277 = 10;
  public static final int ATTR_276 = 7;
  public static final int ATTR_275 = 43;
  public static final int ATTR_274 = 21;
  public static final int ATTR_273 = 15;
  public static final int ATTR_272 = 2;
  public static final int ATTR_271 = 1;
  /**
   * Index 1 fails on the 14 one-element arrays (STYLEABLE_2, 3, 24, 43, 47, 100, 102, 106, 107,
   * 117, 118, 120, 124 and 134) as well as on the empty STYLEABLE_4.
   */
  public static final int ATTR_270 = 1;
  public static final int ATTR_269 = 11;
  public static final int ATTR_268 = 0;
  public static final int ATTR_267 = 8;
  public static final int ATTR_266 = 44;
  public static final int ATTR_265 = 22;
  public static final int ATTR_264 = 16;
  public static final int ATTR_263 = 2;
  public static final int ATTR_262 = 2;
  public static final int ATTR_261 = 12;
  public static final int ATTR_260 = 1;
  public static final int ATTR_259 = 9;
  public static final int ATTR_258 = 45;
  public static final int ATTR_257 = 23;
  public static final int ATTR_256 = 17;
  public static final int ATTR_255 = 3;
  public static final int ATTR_254 = 13;
  public static final int ATTR_253 = 2;
  public static final int ATTR_252 = 10;
  public static final int ATTR_251 = 46;
  public static final int ATTR_250 = 0;
  public static final int ATTR_249 = 24;
  public static final int ATTR_248 = 18;
  public static final int ATTR_247 = 4;
  public static final int ATTR_246 = 14;
  public static final int ATTR_245 = 3;
  public static final int ATTR_244 = 12;
  /**
   * 47 needs at least 48 elements. That leaves STYLEABLE_18, 35, 36, 38, 63 and 125; STYLEABLE_26
   * stops at index 41.
   */
  public static final int ATTR_243 = 47;
  public static final int ATTR_242 = 1;
  public static final int ATTR_241 = 25;
  public static final int ATTR_240 = 19;
  public static final int ATTR_239 = 6;
  public static final int ATTR_238 = 0;
  public static final int ATTR_237 = 15;
  public static final int ATTR_236 = 4;
  public static final int ATTR_235 = 14;
  public static final int ATTR_234 = 48;
  public static final int ATTR_233 = 26;
  public static final int ATTR_232 = 20;
  public static final int ATTR_231 = 7;
  public static final int ATTR_230 = 1;
  public static final int ATTR_229 = 16;
  public static final int ATTR_228 = 5;
  public static final int ATTR_227 = 49;
  public static final int ATTR_226 = 0;
  public static final int ATTR_225 = 27;
  public static final int ATTR_224 = 21;
  public static final int ATTR_223 = 8;
  public static final int ATTR_222 = 2;
  public static final int ATTR_221 = 17;
  public static final int ATTR_220 = 6;
  public static final int ATTR_219 = 0;
  public static final int ATTR_218 = 50;
  public static final int ATTR_217 = 1;
  public static final int ATTR_216 = 28;
  public static final int ATTR_215 = 22;
  public static final int ATTR_214 = 9;
  public static final int ATTR_213 = 3;
  public static final int ATTR_212 = 18;
  public static final int ATTR_211 = 7;
  public static final int ATTR_210 = 51;
  public static final int ATTR_209 = 2;
  public static final int ATTR_208 = 29;
  public static final int ATTR_207 = 4;
  public static final int ATTR_206 = 19;
  public static final int ATTR_205 = 0;
  public static final int ATTR_204 = 52;
  public static final int ATTR_203 = 3;
  public static final int ATTR_202 = 30;
  public static final int ATTR_201 = 0;
  public static final int ATTR_200 = 0;
  public static final int ATTR_199 = 20;
  public static final int ATTR_198 = 1;
  public static final int ATTR_197 = 53;
  public static final int ATTR_196 = 4;
  public static final int ATTR_195 = 31;
  public static final int ATTR_194 = 1;
  public static final int ATTR_193 = 1;
  public static final int ATTR_192 = 21;
  public static final int ATTR_191 = 2;
  public static final int ATTR_190 = 54;
  public static final int ATTR_189 = 5;
  public static final int ATTR_188 = 32;
  public static final int ATTR_187 = 2;
  public static final int ATTR_186 = 22;
  public static final int ATTR_185 = 3;
  public static final int ATTR_184 = 55;
  public static final int ATTR_183 = 6;
  public static final int ATTR_182 = 33;
  public static final int ATTR_181 = 3;
  public static final int ATTR_180 = 23;
  public static final int ATTR_179 = 4;
  public static final int ATTR_178 = 56;
  public static final int ATTR_177 = 7;
  public static final int ATTR_176 = 34;
  public static final int ATTR_175 = 4;
  public static final int ATTR_174 = 24;
  public static final int ATTR_173 = 5;
  /**
   * At 59 the same six arrays still fit. STYLEABLE_125 holds 67 ids, so its highest index, 66, is
   * seven above this one.
   */
  public static final int ATTR_172 = 59;
  public static final int ATTR_171 = 8;
  public static final int ATTR_170 = 35;
  public static final int ATTR_169 = 5;
  public static final int ATTR_168 = 25;
  public static final int ATTR_167 = 6;
  public static final int ATTR_166 = 60;
  public static final int ATTR_165 = 9;
  public static final int ATTR_164 = 36;
  public static final int ATTR_163 = 6;
  public static final int ATTR_162 = 26;
  public static final int ATTR_161 = 7;
  public static final int ATTR_160 = 61;
  public static final int ATTR_159 = 10;
  public static final int ATTR_158 = 37;
  public static final int ATTR_157 = 7;
  public static final int ATTR_156 = 27;
  public static final int ATTR_155 = 8;
  public static final int ATTR_154 = 62;
  public static final int ATTR_153 = 11;
  public static final int ATTR_152 = 39;
  public static final int ATTR_151 = 8;
  public static final int ATTR_150 = 30;
  public static final int ATTR_149 = 0;
  public static final int ATTR_148 = 9;
  public static final int ATTR_147 = 63;
  public static final int ATTR_146 = 12;
  public static final int ATTR_145 = 40;
  public static final int ATTR_144 = 0;
  public static final int ATTR_143 = 9;
  public static final int ATTR_142 = 31;
  public static final int ATTR_141 = 1;
  public static final int ATTR_140 = 10;
  public static final int ATTR_139 = 64;
  public static final int ATTR_138 = 13;
  public static final int ATTR_137 = 41;
  public static final int ATTR_136 = 1;
  public static final int ATTR_135 = 0;
  public static final int ATTR_134 = 32;
  public static final int ATTR_133 = 2;
  public static final int ATTR_132 = 11;
  public static final int ATTR_131 = 65;
  public static final int ATTR_130 = 14;
  public static final int ATTR_129 = 2;
  public static final int ATTR_128 = 0;
  public static final int ATTR_127 = 1;
  public static final int ATTR_126 = 33;
  public static final int ATTR_125 = 3;
  public static final int ATTR_124 = 12;
  /**
   * 66 is the largest value among these constants, and STYLEABLE_125 has exactly 67 elements, so
   * this is its final slot. Any array of 67 or more elements (STYLEABLE_18, 35, 36, 38, 63 and
   * 125) can take every constant in this class without going out of range.
   */
  public static final int ATTR_123 = 66;
  public static final int ATTR_122 = 0;
  public static final int ATTR_121 = 15;
  public static final int ATTR_120 = 0;
  public static final int ATTR_119 = 3;
  public static final int ATTR_118 = 1;
  public static final int ATTR_117 = 2;
  public static final int ATTR_116 = 34;
  public static final int ATTR_115 = 4;
  public static final int ATTR_114 = 13;
  public static final int ATTR_113 = 1;
  public static final int ATTR_112 = 16;
  public static final int ATTR_111 = 1;
  public static final int ATTR_110 = 2;
  public static final int ATTR_109 = 3;
  public static final int ATTR_108 = 5;
  public static final int ATTR_107 = 14;
  public static final int ATTR_106 = 0;
  public static final int ATTR_105 = 2;
  public static final int ATTR_104 = 17;
  public static final int ATTR_103 = 2;
  public static final int ATTR_102 = 3;
  public static final int ATTR_101 = 4;
  public static final int ATTR_100 = 6;
  public static final int ATTR_99 = 15;
  public static final int ATTR_98 = 1;
  public static final int ATTR_97 = 3;
  public static final int ATTR_96 = 18;
  public static final int ATTR_95 = 3;
  public static final int ATTR_94 = 0;
  public static final int ATTR_93 = 0;
  public static final int ATTR_92 = 4;
  public static final int ATTR_91 = 7;
  public static final int ATTR_90 = 16;
  public static final int ATTR_89 = 2;
  public static final int ATTR_88 = 4;
  public static final int ATTR_87 = 19;
  public static final int ATTR_86 = 4;
  public static final int ATTR_85 = 1;
  public static final int ATTR_84 = 1;
  public static final int ATTR_83 = 5;
  public static final int ATTR_82 = 0;
  public static final int ATTR_81 = 8;
  public static final int ATTR_80 = 17;
  public static final int ATTR_79 = 5;
  public static final int ATTR_78 = 20;
  public static final int ATTR_77 = 5;
  public static final int ATTR_76 = 2;
  public static final int ATTR_75 = 6;
  public static final int ATTR_74 = 1;
  public static final int ATTR_73 = 9;
  public static final int ATTR_72 = 18;
  public static final int ATTR_71 = 6;
  public static final int ATTR_70 = 6;
  public static final int ATTR_69 = 0;
  public static final int ATTR_68 = 7;
  public static final int ATTR_67 = 2;
  public static final int ATTR_66 = 10;
  public static final int ATTR_65 = 19;
  public static final int ATTR_64 = 7;
  public static final int ATTR_63 = 1;
  public static final int ATTR_62 = 0;
  public static final int ATTR_61 = 11;
  public static final int ATTR_60 = 3;
  public static final int ATTR_59 = 0;
  public static final int ATTR_58 = 11;
  public static final int ATTR_57 = 20;
  public static final int ATTR_56 = 3;
  public static final int ATTR_55 = 2;
  public static final int ATTR_54 = 1;
  public static final int ATTR_53 = 12;
  public static final int ATTR_52 = 4;
  public static final int ATTR_51 = 12;
  public static final int ATTR_50 = 21;
  public static final int ATTR_49 = 0;
  public static final int ATTR_48 = 3;
  public static final int ATTR_47 = 2;
  public static final int ATTR_46 = 5;
  public static final int ATTR_45 = 13;
  public static final int ATTR_44 = 22;
  public static final int ATTR_43 = 0;
  public static final int ATTR_42 = 0;
  public static final int ATTR_41 = 1;
  public static final int ATTR_40 = 4;
  public static final int ATTR_39 = 3;
  public static final int ATTR_38 = 0;
  public static final int ATTR_37 = 6;
  public static final int ATTR_36 = 14;
  public static final int ATTR_35 = 23;
  public static final int ATTR_34 = 1;
  public static final int ATTR_33 = 1;
  public static final int ATTR_32 = 5;
  public static final int ATTR_31 = 4;
  public static final int ATTR_30 = 1;
  public static final int ATTR_29 = 7;
  public static final int ATTR_28 = 15;
  public static final int ATTR_27 = 24;
  public static final int ATTR_26 = 2;
  public static final int ATTR_25 = 2;
  public static final int ATTR_24 = 0;
  public static final int ATTR_23 = 6;
  public static final int ATTR_22 = 5;
  public static final int ATTR_21 = 2;
  public static final int ATTR_20 = 8;
  public static final int ATTR_19 = 0;
  public static final int ATTR_18 = 16;
  public static final int ATTR_17 = 25;
  public static final int ATTR_16 = 3;
  public static final int ATTR_15 = 1;
  public static final int ATTR_14 = 7;
  public static final int ATTR_13 = 6;
  public static final int ATTR_12 = 9;
  public static final int ATTR_11 = 17;
  public static final int ATTR_10 = 26;
  public static final int ATTR_9 = 4;
  public static final int ATTR_8 = 2;
  public static final int ATTR_7 = 8;
  public static final int ATTR_6 = 7;
  public static final int ATTR_5 = 0;
  public static final int ATTR_4 = 10;
  public static final int ATTR_3 = 0;
  public static final int ATTR_2 = 18;
  /**
   * Names run from ATTR_409 down to ATTR_1, while the values jump about (this one is 27). A
   * constant's value can't be inferred from its name number or its neighbours, so read it from its
   * own line.
   */
  public static final int ATTR_1 = 27;
  /**
   * Holds 29 ids in ascending order, so valid indices are 0 to 28. Its id 2130969003 sits at index
   * 12 here, at index 1 in STYLEABLE_21 and at index 0 in STYLEABLE_43. An index therefore works
   * only with the array it was computed for.
   */
  public static final int[] STYLEABLE_1 = {
    2130968664,
    2130968671,
    2130968672,
    2130968882,
    2130968883,
    2130968884,
    2130968885,
    2130968886,
    2130968887,
    2130968925,
    2130968969,
    2130968970,
    2130969003,
    2130969118,
    2130969125,
    2130969131,
    2130969132,
    2130969136,
    2130969156,
    2130969185,
    2130969317,
    2130969421,
    2130969495,
    2130969514,
    2130969515,
    2130969662,
    2130969666,
    2130969801,
    2130969814
  };
  /**
   * One element, so only index 0 is valid. The same id is also element 0 of STYLEABLE_40.
   */
  public static final int[] STYLEABLE_2 = {
    16842931
  };
  /**
   * One element. Its id reappears at index 11 of STYLEABLE_35 and index 1 of STYLEABLE_25, so
   * position 0 here says nothing about position in those arrays.
   */
  public static final int[] STYLEABLE_3 = {
    16843071
  };
  /**
   * Has no elements, so length is 0 and every index, including 0, throws
   * ArrayIndexOutOfBoundsException. A loop bounded by length runs zero times over it.
   */
  public static final int[] STYLEABLE_4 = {
  };
  /**
   * Six ids, indices 0 to 5. Five of them also appear in STYLEABLE_1 but at other positions:
   * 2130969666 is index 4 here and index 26 there.
   */
  public static final int[] STYLEABLE_5 = {
    2130968664,
    2130968671,
    2130968817,
    2130969118,
    2130969666,
    2130969814
  };
  /**
   * Two ids, so only indices 0 and 1 are valid.
   */
  public static final int[] STYLEABLE_6 = {
    2130969030,
    2130969167
  };
  /**
   * Eight ids. The first is from the smaller number range and the remaining seven from the larger
   * range, still in ascending order, so indices run 0 to 7.
   */
  public static final int[] STYLEABLE_7 = {
    16842994,
    2130968728,
    2130968729,
    2130969306,
    2130969307,
    2130969417,
    2130969605,
    2130969609
  };
  /**
   * Its six ids, in the same order, also form STYLEABLE_116. The two are separate array objects,
   * so == between them is false while java.util.Arrays.equals returns true.
   */
  public static final int[] STYLEABLE_8 = {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  /**
   * Two ids. Its second, 16843161, is also index 0 of STYLEABLE_10 and the only element of
   * STYLEABLE_117.
   */
  public static final int[] STYLEABLE_9 = {
    16842960,
    16843161
  };
  public static final int[] STYLEABLE_10 = {
    16843161,
    16843849,
    16843850,
    16843851
  };
  /**
   * Eight ids, indices 0 to 7. 2130969003 sits at index 3 here.
   */
  public static final int[] STYLEABLE_11 = {
    16842964,
    16843919,
    16844096,
    2130969003,
    2130969032,
    2130969296,
    2130969297,
    2130969652
  };
  /**
   * Four ids that skip a number: 2130969646 and 2130969647 are followed by 2130969649, so index 2
   * is not 2130969646 + 2.
   */
  public static final int[] STYLEABLE_12 = {
    2130969646,
    2130969647,
    2130969649,
    2130969650
  };
  public static final int[] STYLEABLE_13 = {
    2130969292,
    2130969293,
    2130969294
  };
  public static final int[] STYLEABLE_14 = {
    16843033,
    2130969636,
    2130969799,
    2130969800
  };
  public static final int[] STYLEABLE_15 = {
    16843074,
    2130969794,
    2130969795,
    2130969796
  };
  public static final int[] STYLEABLE_16 = {
    16842804,
    16843117,
    16843118,
    16843119,
    16843120,
    16843666,
    16843667
  };
  /**
   * 22 ids. Its last four also close STYLEABLE_123, but 2130969095 is index 16 here and index 12
   * there.
   */
  public static final int[] STYLEABLE_17 = {
    16842804,
    2130968658,
    2130968659,
    2130968660,
    2130968661,
    2130968662,
    2130968982,
    2130968983,
    2130968984,
    2130968985,
    2130968987,
    2130968988,
    2130968989,
    2130968990,
    2130969007,
    2130969064,
    2130969095,
    2130969105,
    2130969214,
    2130969299,
    2130969715,
    2130969770
  };
  /**
   * At 127 ids this is the longest array, indices 0 to 126, in ascending order. Since no constant
   * exceeds 66, any constant in this class is in range here.
   */
  public static final int[] STYLEABLE_18 = {
    16842839,
    16842926,
    2130968592,
    2130968593,
    2130968594,
    2130968595,
    2130968596,
    2130968597,
    2130968598,
    2130968599,
    2130968600,
    2130968601,
    2130968602,
    2130968603,
    2130968604,
    2130968606,
    2130968607,
    2130968608,
    2130968609,
    2130968610,
    2130968611,
    2130968612,
    2130968613,
    2130968614,
    2130968615,
    2130968616,
    2130968617,
    2130968618,
    2130968619,
    2130968620,
    2130968621,
    2130968622,
    2130968623,
    2130968624,
    2130968629,
    2130968632,
    2130968633,
    2130968634,
    2130968635,
    2130968657,
    2130968703,
    2130968721,
    2130968722,
    2130968723,
    2130968724,
    2130968725,
    2130968731,
    2130968732,
    2130968760,
    2130968770,
    2130968830,
    2130968831,
    2130968832,
    2130968834,
    2130968835,
    2130968836,
    2130968837,
    2130968854,
    2130968856,
    2130968867,
    2130968897,
    2130968960,
    2130968965,
    2130968966,
    2130968972,
    2130968977,
    2130968994,
    2130968995,
    2130968999,
    2130969000,
    2130969002,
    2130969131,
    2130969150,
    2130969302,
    2130969303,
    2130969304,
    2130969305,
    2130969308,
    2130969309,
    2130969310,
    2130969311,
    2130969312,
    2130969313,
    2130969314,
    2130969315,
    2130969316,
    2130969452,
    2130969453,
    2130969454,
    2130969494,
    2130969496,
    2130969523,
    2130969525,
    2130969526,
    2130969527,
    2130969555,
    2130969560,
    2130969562,
    2130969563,
    2130969622,
    2130969623,
    2130969679,
    2130969738,
    2130969740,
    2130969741,
    2130969742,
    2130969744,
    2130969745,
    2130969746,
    2130969747,
    2130969758,
    2130969759,
    2130969816,
    2130969817,
    2130969819,
    2130969820,
    2130969855,
    2130969870,
    2130969871,
    2130969872,
    2130969873,
    2130969874,
    2130969875,
    2130969876,
    2130969877,
    2130969878,
    2130969879
  };
  /**
   * Twelve ids, indices 0 to 11. An index of 12 or more, such as ATTR_397, reads past the end.
   */
  public static final int[] STYLEABLE_19 = {
    2130968665,
    2130968675,
    2130968676,
    2130968678,
    2130968679,
    2130968680,
    2130969133,
    2130969134,
    2130969366,
    2130969428,
    2130969853,
    2130969854
  };
  /**
   * Nine ids, indices 0 to 8.
   */
  public static final int[] STYLEABLE_20 = {
    16843065,
    2130969123,
    2130969158,
    2130969378,
    2130969597,
    2130969599,
    2130969828,
    2130969831,
    2130969833
  };
  /**
   * Twelve ids. Its last three, 2130969444, 2130969446 and 2130969447, also appear in STYLEABLE_23
   * and STYLEABLE_57, each at a different offset.
   */
  public static final int[] STYLEABLE_21 = {
    2130968673,
    2130969003,
    2130969049,
    2130969050,
    2130969051,
    2130969052,
    2130969053,
    2130969126,
    2130969420,
    2130969444,
    2130969446,
    2130969447
  };
  public static final int[] STYLEABLE_22 = {
    16843072,
    2130969179
  };
  /**
   * 22 ids. Indices 13 to 19 hold the same seven ids, in the same order, as indices 0 to 6 of
   * STYLEABLE_57, so an index for that run here equals the STYLEABLE_57 index plus 13.
   */
  public static final int[] STYLEABLE_23 = {
    16843039,
    16843040,
    16843840,
    2130968673,
    2130968687,
    2130968688,
    2130968689,
    2130968690,
    2130968691,
    2130968693,
    2130968694,
    2130968695,
    2130969112,
    2130969322,
    2130969323,
    2130969324,
    2130969444,
    2130969446,
    2130969447,
    2130969450,
    2130969569,
    2130969572
  };
  /**
   * One element; only index 0 is valid.
   */
  public static final int[] STYLEABLE_24 = {
    2130968640
  };
  /**
   * Thirteen ids. 2130968888, 2130968889, 2130968891, 2130968892 and 2130968894 sit at indices 8
   * to 12 here but at 0, 1, 3, 4 and 6 in STYLEABLE_110, which also holds the skipped ids.
   */
  public static final int[] STYLEABLE_25 = {
    16843071,
    16843072,
    2130968735,
    2130968736,
    2130968737,
    2130968739,
    2130968740,
    2130968741,
    2130968888,
    2130968889,
    2130968891,
    2130968892,
    2130968894
  };
  /**
   * 42 ids, indices 0 to 41. An index of 42 or more, such as ATTR_343 (35) fits but ATTR_243 (47)
   * does not.
   */
  public static final int[] STYLEABLE_26 = {
    16842804,
    16842901,
    16842904,
    16842923,
    16843039,
    16843087,
    16843237,
    2130968763,
    2130968764,
    2130968768,
    2130968769,
    2130968771,
    2130968772,
    2130968773,
    2130968775,
    2130968776,
    2130968777,
    2130968778,
    2130968779,
    2130968780,
    2130968781,
    2130968786,
    2130968787,
    2130968788,
    2130968790,
    2130968810,
    2130968811,
    2130968812,
    2130968813,
    2130968814,
    2130968815,
    2130968816,
    2130969020,
    2130969124,
    2130969137,
    2130969142,
    2130969539,
    2130969569,
    2130969572,
    2130969601,
    2130969760,
    2130969775
  };
  /**
   * Seven ids. 2130969564 and 2130969612 are at indices 4 and 6 here but at 1 and 2 in
   * STYLEABLE_72.
   */
  public static final int[] STYLEABLE_27 = {
    2130968762,
    2130968782,
    2130968783,
    2130968784,
    2130969564,
    2130969610,
    2130969612
  };
  /**
   * Three ids, indices 0 to 2.
   */
  public static final int[] STYLEABLE_28 = {
    2130969159,
    2130969161,
    2130969165
  };
  public static final int[] STYLEABLE_29 = {
    2130968806,
    2130968809
  };
  public static final int[] STYLEABLE_30 = {
    2130968807,
    2130969354,
    2130969565
  };
  /**
   * 23 ids, indices 0 to 22. Indices 4 to 11 hold consecutive ids from 2130969034 to 2130969041.
   */
  public static final int[] STYLEABLE_31 = {
    2130968821,
    2130968822,
    2130968823,
    2130968895,
    2130969034,
    2130969035,
    2130969036,
    2130969037,
    2130969038,
    2130969039,
    2130969040,
    2130969041,
    2130969048,
    2130969107,
    2130969369,
    2130969550,
    2130969552,
    2130969653,
    2130969801,
    2130969803,
    2130969804,
    2130969811,
    2130969815
  };
  public static final int[] STYLEABLE_32 = {
    2130969223,
    2130969224
  };
  /**
   * Five ids: three from the smaller range, then two from the larger.
   */
  public static final int[] STYLEABLE_33 = {
    16843173,
    16843551,
    16844359,
    2130968641,
    2130969208
  };
  public static final int[] STYLEABLE_34 = {
    16843015,
    2130968726,
    2130968733,
    2130968734
  };
  /**
   * 124 ids. Shared ids drift between the long arrays: 2130969228 is index 55 here, 57 in
   * STYLEABLE_36, 59 in STYLEABLE_38 and 16 in STYLEABLE_63, so indices can't be reused across
   * them.
   */
  public static final int[] STYLEABLE_35 = {
    16842948,
    16842960,
    16842972,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843039,
    16843040,
    16843071,
    16843072,
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843701,
    16843702,
    16843770,
    16843840,
    2130968645,
    2130968646,
    2130968682,
    2130968683,
    2130968684,
    2130968755,
    2130968877,
    2130968878,
    2130968981,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969087,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969093,
    2130969114,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969254,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969263,
    2130969264,
    2130969265,
    2130969266,
    2130969267,
    2130969268,
    2130969269,
    2130969270,
    2130969271,
    2130969272,
    2130969273,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969279,
    2130969280,
    2130969281,
    2130969282,
    2130969283,
    2130969287,
    2130969295,
    2130969411,
    2130969412,
    2130969460,
    2130969486,
    2130969492,
    2130969516,
    2130969517,
    2130969518,
    2130969836,
    2130969838,
    2130969840,
    2130969860
  };
  /**
   * 115 ids, indices 0 to 114. It starts with 25 ids from the smaller range, so the larger-range
   * run begins at index 25 rather than 27 as in STYLEABLE_35.
   */
  public static final int[] STYLEABLE_36 = {
    16842948,
    16842965,
    16842966,
    16842967,
    16842968,
    16842969,
    16842972,
    16842996,
    16842997,
    16842998,
    16842999,
    16843000,
    16843001,
    16843002,
    16843039,
    16843040,
    16843071,
    16843072,
    16843699,
    16843700,
    16843701,
    16843702,
    16843840,
    16844091,
    16844092,
    2130968682,
    2130968683,
    2130968684,
    2130968755,
    2130968794,
    2130968795,
    2130968796,
    2130968797,
    2130968798,
    2130968874,
    2130968877,
    2130968878,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969087,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969093,
    2130969114,
    2130969217,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969254,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969263,
    2130969264,
    2130969265,
    2130969266,
    2130969267,
    2130969268,
    2130969269,
    2130969270,
    2130969271,
    2130969272,
    2130969273,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969279,
    2130969280,
    2130969281,
    2130969282,
    2130969283,
    2130969287,
    2130969288,
    2130969295
  };
  public static final int[] STYLEABLE_37 = {
    2130968880,
    2130969491
  };
  /**
   * 122 ids. Against STYLEABLE_35 it adds 16843189 and 16843190 at indices 13 and 14 and leaves
   * out ids such as 2130969246 and 2130969269, so positions shift in both directions.
   */
  public static final int[] STYLEABLE_38 = {
    16842948,
    16842960,
    16842972,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843039,
    16843040,
    16843071,
    16843072,
    16843189,
    16843190,
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843701,
    16843702,
    16843770,
    16843840,
    2130968645,
    2130968646,
    2130968682,
    2130968683,
    2130968684,
    2130968755,
    2130968873,
    2130968877,
    2130968878,
    2130968959,
    2130968981,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969087,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969093,
    2130969114,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969254,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969263,
    2130969264,
    2130969265,
    2130969266,
    2130969267,
    2130969268,
    2130969270,
    2130969271,
    2130969272,
    2130969273,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969279,
    2130969280,
    2130969281,
    2130969282,
    2130969283,
    2130969287,
    2130969295,
    2130969411,
    2130969412,
    2130969460,
    2130969486,
    2130969492,
    2130969518,
    2130969838,
    2130969840
  };
  public static final int[] STYLEABLE_39 = {
    2130969207,
    2130969651
  };
  /**
   * Seven ids. Index 0 is the same id that forms STYLEABLE_2; indices 1 to 6 come from the larger
   * range.
   */
  public static final int[] STYLEABLE_40 = {
    16842931,
    2130969220,
    2130969221,
    2130969222,
    2130969274,
    2130969285,
    2130969286
  };
  /**
   * Eleven ids. Indices 1 to 6 are consecutive, 2130968919 through 2130968924; index 7 skips to
   * 2130968926.
   */
  public static final int[] STYLEABLE_41 = {
    2130968655,
    2130968919,
    2130968920,
    2130968921,
    2130968922,
    2130968923,
    2130968924,
    2130968926,
    2130968927,
    2130968928,
    2130969375
  };
  public static final int[] STYLEABLE_42 = {
    2130968652,
    2130968653,
    2130968681,
    2130968829,
    2130968986,
    2130969111,
    2130969621,
    2130969782
  };
  /**
   * One element. 2130969003 is at index 0 here but at index 1 of STYLEABLE_44.
   */
  public static final int[] STYLEABLE_43 = {
    2130969003
  };
  public static final int[] STYLEABLE_44 = {
    2130968820,
    2130969003,
    2130969042,
    2130969124,
    2130969601,
    2130969606
  };
  public static final int[] STYLEABLE_45 = {
    2130968685,
    2130968686
  };
  /**
   * 17 ids, indices 0 to 16. 2130969569 and 2130969572 sit side by side at 13 and 14.
   */
  public static final int[] STYLEABLE_46 = {
    16842766,
    2130968673,
    2130968674,
    2130968702,
    2130969003,
    2130969020,
    2130969054,
    2130969055,
    2130969124,
    2130969135,
    2130969368,
    2130969512,
    2130969539,
    2130969569,
    2130969572,
    2130969601,
    2130969848
  };
  public static final int[] STYLEABLE_47 = {
    2130968685
  };
  public static final int[] STYLEABLE_48 = {
    2130969196,
    2130969300
  };
  /**
   * Seven consecutive ids, so index i holds 2130969097 + i. For example, index 6 is 2130969103.
   */
  public static final int[] STYLEABLE_49 = {
    2130969097,
    2130969098,
    2130969099,
    2130969100,
    2130969101,
    2130969102,
    2130969103
  };
  /**
   * Ten ids: five from the smaller range at indices 0 to 4, then five from the larger range.
   */
  public static final int[] STYLEABLE_50 = {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130969094,
    2130969104,
    2130969105,
    2130969106,
    2130969845
  };
  public static final int[] STYLEABLE_51 = {
    16843017,
    16843264,
    2130969108
  };
  /**
   * Three ids. STYLEABLE_53 is this array without 16842960, so 16842961 is index 2 here and index
   * 1 there.
   */
  public static final int[] STYLEABLE_52 = {
    16842755,
    16842960,
    16842961
  };
  public static final int[] STYLEABLE_53 = {
    16842755,
    16842961
  };
  /**
   * Twelve ids, indices 0 to 11, all from the smaller range.
   */
  public static final int[] STYLEABLE_54 = {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };
  public static final int[] STYLEABLE_55 = {
    16843173,
    16844052
  };
  /**
   * 14 ids, indices 0 to 13.
   */
  public static final int[] STYLEABLE_56 = {
    2130968643,
    2130968696,
    2130968720,
    2130968896,
    2130968916,
    2130969151,
    2130969152,
    2130969153,
    2130969154,
    2130969442,
    2130969541,
    2130969542,
    2130969546,
    2130969862
  };
  /**
   * Seven ids that match indices 13 to 19 of STYLEABLE_23, in the same order.
   */
  public static final int[] STYLEABLE_57 = {
    2130969322,
    2130969323,
    2130969324,
    2130969444,
    2130969446,
    2130969447,
    2130969450
  };
  /**
   * 19 ids. The first ten run 16843551 to 16843560 without a gap, so index i below 10 holds
   * 16843551 + i.
   */
  public static final int[] STYLEABLE_58 = {
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968918,
    2130969110,
    2130969411,
    2130969413,
    2130969836,
    2130969838,
    2130969840
  };
  /**
   * 21 ids. It differs from STYLEABLE_61 only at the tail: 2130969864 is index 16 here and index
   * 17 there, because STYLEABLE_61 begins its run at 2130969863.
   */
  public static final int[] STYLEABLE_59 = {
    16843551,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968918,
    2130969110,
    2130969411,
    2130969413,
    2130969838,
    2130969840,
    2130969864,
    2130969865,
    2130969866,
    2130969867,
    2130969868
  };
  /**
   * Twelve ids, indices 0 to 11.
   */
  public static final int[] STYLEABLE_60 = {
    2130968918,
    2130968981,
    2130969110,
    2130969205,
    2130969413,
    2130969460,
    2130969462,
    2130969463,
    2130969464,
    2130969465,
    2130969614,
    2130969838
  };
  /**
   * 21 ids. Indices 0 to 15 equal those of STYLEABLE_59; indices 16 to 20 hold 2130969863 to
   * 2130969867.
   */
  public static final int[] STYLEABLE_61 = {
    16843551,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968918,
    2130969110,
    2130969411,
    2130969413,
    2130969838,
    2130969840,
    2130969863,
    2130969864,
    2130969865,
    2130969866,
    2130969867
  };
  /**
   * 13 ids, indices 0 to 12.
   */
  public static final int[] STYLEABLE_62 = {
    2130969110,
    2130969413,
    2130969414,
    2130969415,
    2130969430,
    2130969432,
    2130969433,
    2130969842,
    2130969843,
    2130969844,
    2130969857,
    2130969858,
    2130969859
  };
  /**
   * 76 ids, indices 0 to 75. At 76 elements it is long enough for every constant in this class,
   * the largest of which is 66.
   */
  public static final int[] STYLEABLE_63 = {
    16842948,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843701,
    16843702,
    2130968682,
    2130968683,
    2130968684,
    2130968755,
    2130968877,
    2130968878,
    2130969114,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969254,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969263,
    2130969264,
    2130969265,
    2130969266,
    2130969267,
    2130969268,
    2130969269,
    2130969270,
    2130969271,
    2130969272,
    2130969273,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969279,
    2130969280,
    2130969281,
    2130969282,
    2130969283,
    2130969287,
    2130969295,
    2130969367,
    2130969371,
    2130969377,
    2130969381
  };
  /**
   * Nine ids, indices 0 to 8.
   */
  public static final int[] STYLEABLE_64 = {
    16842927,
    16842948,
    16843046,
    16843047,
    16843048,
    2130968970,
    2130968975,
    2130969372,
    2130969600
  };
  public static final int[] STYLEABLE_65 = {
    16842931,
    16842996,
    16842997,
    16843137
  };
  public static final int[] STYLEABLE_66 = {
    2130969155,
    2130969160
  };
  public static final int[] STYLEABLE_67 = {
    16843436,
    16843437
  };
  /**
   * Four consecutive ids, so index i holds 2130968666 + i.
   */
  public static final int[] STYLEABLE_68 = {
    2130968666,
    2130968667,
    2130968668,
    2130968669
  };
  /**
   * Six consecutive ids, so index i holds 2130969326 + i. For example, index 5 is 2130969331.
   */
  public static final int[] STYLEABLE_69 = {
    2130969326,
    2130969327,
    2130969328,
    2130969329,
    2130969330,
    2130969331
  };
  public static final int[] STYLEABLE_70 = {
    16843296,
    2130969607,
    2130969608
  };
  /**
   * 21 ids, indices 0 to 20.
   */
  public static final int[] STYLEABLE_71 = {
    16842964,
    16843191,
    16843192,
    16843193,
    16843194,
    16843237,
    2130968673,
    2130968674,
    2130968904,
    2130969003,
    2130969136,
    2130969138,
    2130969139,
    2130969140,
    2130969143,
    2130969144,
    2130969539,
    2130969569,
    2130969572,
    2130969654,
    2130969655
  };
  public static final int[] STYLEABLE_72 = {
    2130968761,
    2130969564,
    2130969612
  };
  /**
   * Ten ids. The last three are consecutive, 2130969880 to 2130969882, at indices 7 to 9.
   */
  public static final int[] STYLEABLE_73 = {
    16843277,
    2130968948,
    2130968949,
    2130968950,
    2130968951,
    2130969427,
    2130969524,
    2130969880,
    2130969881,
    2130969882
  };
  /**
   * Ten ids: four from the smaller range, then six from the larger.
   */
  public static final int[] STYLEABLE_74 = {
    16843191,
    16843192,
    16843193,
    16843194,
    2130969177,
    2130969189,
    2130969190,
    2130969197,
    2130969198,
    2130969202
  };
  /**
   * 13 ids, indices 0 to 12.
   */
  public static final int[] STYLEABLE_75 = {
    16843237,
    2130968738,
    2130968763,
    2130968765,
    2130968766,
    2130968767,
    2130968768,
    2130969539,
    2130969569,
    2130969572,
    2130969648,
    2130969654,
    2130969655
  };
  /**
   * Three ids. STYLEABLE_78 drops the middle one, so 2130969850 is index 2 here, index 1 there and
   * index 0 in STYLEABLE_120.
   */
  public static final int[] STYLEABLE_76 = {
    2130968733,
    2130968754,
    2130969850
  };
  public static final int[] STYLEABLE_77 = {
    2130968971,
    2130968973,
    2130968974,
    2130968976,
    2130969215
  };
  public static final int[] STYLEABLE_78 = {
    2130968733,
    2130969850
  };
  /**
   * Two ids, 2130969569 and 2130969572. The same adjacent pair appears inside many larger arrays,
   * at indices 20 and 21 of STYLEABLE_23, for example.
   */
  public static final int[] STYLEABLE_79 = {
    2130969569,
    2130969572
  };
  /**
   * Three ids. STYLEABLE_81 differs only at index 0, so indices 1 and 2 hold the same ids in both.
   */
  public static final int[] STYLEABLE_80 = {
    16843958,
    16844159,
    2130969299
  };
  public static final int[] STYLEABLE_81 = {
    16842804,
    16844159,
    2130969299
  };
  public static final int[] STYLEABLE_82 = {
    2130968808,
    2130969206
  };
  public static final int[] STYLEABLE_83 = {
    2130969318,
    2130969320,
    2130969420,
    2130969663,
    2130969802
  };
  public static final int[] STYLEABLE_84 = {
    16842766,
    16842960,
    16843156,
    16843230,
    16843231,
    16843232
  };
  /**
   * 23 ids: thirteen from the smaller range at indices 0 to 12, then ten from the larger range at
   * 13 to 22.
   */
  public static final int[] STYLEABLE_85 = {
    16842754,
    16842766,
    16842960,
    16843014,
    16843156,
    16843230,
    16843231,
    16843233,
    16843234,
    16843235,
    16843236,
    16843237,
    16843375,
    2130968605,
    2130968625,
    2130968627,
    2130968642,
    2130968881,
    2130969143,
    2130969144,
    2130969429,
    2130969598,
    2130969822
  };
  public static final int[] STYLEABLE_86 = {
    16842926,
    16843052,
    16843053,
    16843054,
    16843055,
    16843056,
    16843057,
    2130969511,
    2130969656
  };
  /**
   * Six consecutive ids, so index i holds 2130969382 + i.
   */
  public static final int[] STYLEABLE_87 = {
    2130969382,
    2130969383,
    2130969384,
    2130969385,
    2130969386,
    2130969387
  };
  public static final int[] STYLEABLE_88 = {
    2130968645,
    2130968646,
    2130968981,
    2130969410,
    2130969412,
    2130969460,
    2130969516,
    2130969517,
    2130969518,
    2130969838
  };
  public static final int[] STYLEABLE_89 = {
    2130969431,
    2130969434
  };
  public static final int[] STYLEABLE_90 = {
    2130968650,
    2130968917,
    2130969217,
    2130969388,
    2130969411,
    2130969602
  };
  public static final int[] STYLEABLE_91 = {
    2130968952,
    2130969218
  };
  public static final int[] STYLEABLE_92 = {
    2130969712,
    2130969713,
    2130969714
  };
  public static final int[] STYLEABLE_93 = {
    16843093,
    16843097,
    16843173,
    2130969321,
    2130969569
  };
  /**
   * 14 ids, indices 0 to 13.
   */
  public static final int[] STYLEABLE_94 = {
    2130968673,
    2130969003,
    2130969175,
    2130969176,
    2130969181,
    2130969182,
    2130969186,
    2130969187,
    2130969188,
    2130969200,
    2130969201,
    2130969202,
    2130969211,
    2130969373
  };
  public static final int[] STYLEABLE_95 = {
    2130969117,
    2130969184,
    2130969374,
    2130969444,
    2130969450
  };
  /**
   * 35 ids, indices 0 to 34. An index of 35 or more, such as ATTR_343, reads past the end.
   */
  public static final int[] STYLEABLE_96 = {
    16842931,
    16842964,
    16842973,
    16843039,
    2130968705,
    2130968973,
    2130968974,
    2130968992,
    2130969003,
    2130969117,
    2130969176,
    2130969178,
    2130969180,
    2130969181,
    2130969182,
    2130969183,
    2130969188,
    2130969189,
    2130969190,
    2130969191,
    2130969192,
    2130969193,
    2130969194,
    2130969195,
    2130969199,
    2130969202,
    2130969203,
    2130969373,
    2130969569,
    2130969572,
    2130969657,
    2130969658,
    2130969659,
    2130969660,
    2130969823
  };
  public static final int[] STYLEABLE_97 = {
    2130968805,
    2130969711
  };
  /**
   * 19 ids, indices 0 to 18. Indices 11 to 15 are consecutive, 2130969629 to 2130969633.
   */
  public static final int[] STYLEABLE_98 = {
    2130968656,
    2130968978,
    2130968979,
    2130968980,
    2130969298,
    2130969363,
    2130969370,
    2130969416,
    2130969425,
    2130969436,
    2130969540,
    2130969629,
    2130969630,
    2130969631,
    2130969632,
    2130969633,
    2130969824,
    2130969825,
    2130969826
  };
  public static final int[] STYLEABLE_99 = {
    16843126,
    16843465,
    2130969441
  };
  public static final int[] STYLEABLE_100 = {
    2130969645
  };
  public static final int[] STYLEABLE_101 = {
    16842972,
    16843551,
    2130969262,
    2130969411,
    2130969860
  };
  public static final int[] STYLEABLE_102 = {
    2130969354
  };
  public static final int[] STYLEABLE_103 = {
    2130969379,
    2130969852
  };
  public static final int[] STYLEABLE_104 = {
    2130969443,
    2130969449
  };
  /**
   * Twelve ids, indices 0 to 11.
   */
  public static final int[] STYLEABLE_105 = {
    16842948,
    16842987,
    16842993,
    2130969056,
    2130969057,
    2130969058,
    2130969059,
    2130969060,
    2130969219,
    2130969538,
    2130969620,
    2130969637
  };
  public static final int[] STYLEABLE_106 = {
    2130969170
  };
  public static final int[] STYLEABLE_107 = {
    2130968692
  };
  /**
   * 17 ids, indices 0 to 16.
   */
  public static final int[] STYLEABLE_108 = {
    16842970,
    16843039,
    16843296,
    16843364,
    2130968810,
    2130968872,
    2130968953,
    2130969113,
    2130969145,
    2130969216,
    2130969519,
    2130969520,
    2130969553,
    2130969554,
    2130969661,
    2130969670,
    2130969861
  };
  /**
   * Ten ids with one gap: indices 0 to 4 hold 2130968899 to 2130968903, and index 5 jumps to
   * 2130968905. From index 5 on, the id is 2130968900 + i rather than 2130968899 + i.
   */
  public static final int[] STYLEABLE_109 = {
    2130968899,
    2130968900,
    2130968901,
    2130968902,
    2130968903,
    2130968905,
    2130968906,
    2130968907,
    2130968908,
    2130968909
  };
  /**
   * Eleven ids. Indices 0 to 6 are consecutive from 2130968888; the last four are scattered.
   */
  public static final int[] STYLEABLE_110 = {
    2130968888,
    2130968889,
    2130968890,
    2130968891,
    2130968892,
    2130968893,
    2130968894,
    2130969569,
    2130969572,
    2130969654,
    2130969655
  };
  /**
   * 22 ids, indices 0 to 21.
   */
  public static final int[] STYLEABLE_111 = {
    16842766,
    16842788,
    16843078,
    16843486,
    16843487,
    2130969115,
    2130969116,
    2130969209,
    2130969210,
    2130969783,
    2130969784,
    2130969785,
    2130969786,
    2130969787,
    2130969791,
    2130969792,
    2130969793,
    2130969797,
    2130969828,
    2130969829,
    2130969830,
    2130969832
  };
  public static final int[] STYLEABLE_112 = {
    2130969616,
    2130969617,
    2130969618
  };
  public static final int[] STYLEABLE_113 = {
    16843039,
    2130968626,
    2130968648,
    2130968670,
    2130968673,
    2130968674,
    2130969003,
    2130969364
  };
  public static final int[] STYLEABLE_114 = {
    16842930,
    16843126,
    16843131,
    16843362,
    2130969495
  };
  public static final int[] STYLEABLE_115 = {
    16842960,
    2130968879
  };
  /**
   * The same six ids, in the same order, as STYLEABLE_8. It is still a separate array object.
   */
  public static final int[] STYLEABLE_116 = {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  public static final int[] STYLEABLE_117 = {
    16843161
  };
  public static final int[] STYLEABLE_118 = {
    2130968954
  };
  /**
   * 14 ids, indices 0 to 13.
   */
  public static final int[] STYLEABLE_119 = {
    16843044,
    16843045,
    16843074,
    2130969604,
    2130969628,
    2130969675,
    2130969676,
    2130969680,
    2130969788,
    2130969789,
    2130969790,
    2130969827,
    2130969834,
    2130969835
  };
  public static final int[] STYLEABLE_120 = {
    2130969850
  };
  public static final int[] STYLEABLE_121 = {
    16842754,
    16842994,
    16843087
  };
  /**
   * 26 ids. Indices 0 to 21 are consecutive, so index i holds 2130969683 + i there. Then gaps
   * begin: index 22 is 2130969706, not 2130969705.
   */
  public static final int[] STYLEABLE_122 = {
    2130969683,
    2130969684,
    2130969685,
    2130969686,
    2130969687,
    2130969688,
    2130969689,
    2130969690,
    2130969691,
    2130969692,
    2130969693,
    2130969694,
    2130969695,
    2130969696,
    2130969697,
    2130969698,
    2130969699,
    2130969700,
    2130969701,
    2130969702,
    2130969703,
    2130969704,
    2130969706,
    2130969708,
    2130969709,
    2130969710
  };
  /**
   * 16 ids, indices 0 to 15. 2130969095 sits at index 12 here.
   */
  public static final int[] STYLEABLE_123 = {
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    16844165,
    2130969095,
    2130969105,
    2130969715,
    2130969770
  };
  public static final int[] STYLEABLE_124 = {
    2130969765
  };
  /**
   * 67 ids, indices 0 to 66. ATTR_123, at 66 the largest constant here, lands exactly on the last
   * element.
   */
  public static final int[] STYLEABLE_125 = {
    16842766,
    16842906,
    16843039,
    16843071,
    16843088,
    16843095,
    16843098,
    2130968709,
    2130968710,
    2130968711,
    2130968712,
    2130968713,
    2130968714,
    2130968715,
    2130968716,
    2130968717,
    2130968718,
    2130968719,
    2130968910,
    2130968911,
    2130968912,
    2130968913,
    2130968914,
    2130968915,
    2130969012,
    2130969013,
    2130969014,
    2130969015,
    2130969016,
    2130969017,
    2130969023,
    2130969024,
    2130969025,
    2130969026,
    2130969027,
    2130969028,
    2130969029,
    2130969033,
    2130969119,
    2130969120,
    2130969121,
    2130969122,
    2130969127,
    2130969128,
    2130969129,
    2130969130,
    2130969455,
    2130969456,
    2130969457,
    2130969458,
    2130969459,
    2130969488,
    2130969489,
    2130969490,
    2130969508,
    2130969509,
    2130969510,
    2130969569,
    2130969572,
    2130969640,
    2130969641,
    2130969642,
    2130969643,
    2130969644,
    2130969667,
    2130969668,
    2130969669
  };
  public static final int[] STYLEABLE_126 = {
    16842804,
    2130969018,
    2130969019
  };
  /**
   * 30 ids, indices 0 to 29. Indices 5 to 10 are consecutive, 2130968882 to 2130968887.
   */
  public static final int[] STYLEABLE_127 = {
    16842927,
    16843072,
    2130968727,
    2130968818,
    2130968819,
    2130968882,
    2130968883,
    2130968884,
    2130968885,
    2130968886,
    2130968887,
    2130969317,
    2130969319,
    2130969365,
    2130969373,
    2130969418,
    2130969419,
    2130969495,
    2130969662,
    2130969664,
    2130969665,
    2130969801,
    2130969805,
    2130969806,
    2130969807,
    2130969808,
    2130969809,
    2130969810,
    2130969812,
    2130969813
  };
  /**
   * Eight ids: seven from the smaller range, then 2130968673 at index 7.
   */
  public static final int[] STYLEABLE_128 = {
    16842804,
    16842904,
    16842965,
    16842998,
    16843071,
    16843072,
    16843087,
    2130968673
  };
  /**
   * Twelve ids. It lacks the 16843551 that opens STYLEABLE_58, so a shared id such as 16843552 is
   * index 0 here and index 1 there.
   */
  public static final int[] STYLEABLE_129 = {
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130969836
  };
  /**
   * Eleven ids, indices 0 to 10.
   */
  public static final int[] STYLEABLE_130 = {
    16842960,
    2130968663,
    2130968875,
    2130968876,
    2130968997,
    2130969218,
    2130969408,
    2130969460,
    2130969638,
    2130969837,
    2130969839
  };
  public static final int[] STYLEABLE_131 = {
    2130968879,
    2130969533,
    2130969534,
    2130969535,
    2130969536
  };
  /**
   * Five ids: two from the smaller range, then three from the larger.
   */
  public static final int[] STYLEABLE_132 = {
    16842752,
    16842970,
    2130969445,
    2130969448,
    2130969780
  };
  public static final int[] STYLEABLE_133 = {
    16842964,
    2130968673,
    2130968674
  };
  public static final int[] STYLEABLE_134 = {
    16842948
  };
  /**
   * Three ids, indices 0 to 2. Like every array here, its length fixes the highest valid index at
   * length minus one.
   */
  public static final int[] STYLEABLE_135 = {
    16842960,
    16842994,
    16842995
  };
}
