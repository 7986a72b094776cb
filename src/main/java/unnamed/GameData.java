/*
 * Constant tables with no methods, so any class that implements or names the interface shares
 * them. A list of resource names, a parallel-looking list of integers, two three-entry short
 * lists, a ten-entry id list and a 209-entry short map. Every field in an interface is implicitly
 * public, static and final. That fixes each array reference, but the elements can still be
 * written, so a change made through one user is seen by every other.
 */
package unnamed;

/**
 * Game data tables.
 */
public interface GameData {

    /**
     * Resource names as absolute paths: each starts with a slash, which makes it a classpath-root
     * name when passed to Class.getResourceAsStream. The list mixes PNG images, .bin data files,
     * .rff files and MIDI tracks, and ends with two names that have no extension. Anything that
     * refers to an entry by its array position is tied to this order, so inserting, removing or
     * moving a name shifts the index of every later entry.
     */
    String[] resourcePaths = {
        "/animdata.bin", "/bart_arms.png", "/bart_head.png", "/bart_legs.png", "/bart_torso.png",
        "/bats.png", "/binky.png", "/binky_krustyland.png", "/binky_mall.png", "/binky_mansion.png",
        "/binky_rp_hq.png", "/binky_studios.png", "/bumblebee_man_antennae.png", "/bumblebee_man_attack.png",
        "/bumblebee_man_damage.png", "/bumblebee_man_idle.png", "/bumblebee_man_maraca_whirl.png",
        "/bumblebee_man_walk.png", "/burns.png", "/burns_mech.png", "/burns_mech_sparks.png", "/carbon_rod.png",
        "/cat.png", "/channel6.png", "/charging_dust.png", "/color.bin", "/cow.png", "/dizzy_sparkles.png",
        "/downtown.png", "/electric.png", "/electrify.png", "/enemy_wave.bin", "/explosion_buzz_cola.png",
        "/explosion_ground.png", "/fg_downtown.png", "/fg_krustyland.png", "/fg_mall.png", "/flow2.bin",
        "/frontend_mainmenu.png", "/front_end.png", "/front_end_revision_01.png", "/front_end_revision_02.png",
        "/front_end_revision_03.png", "/front_end_revision_04.png", "/front_end_revision_05.png",
        "/front_end_revision_06.png", "/front_end_revision_07.png", "/front_end_revision_08.png",
        "/front_end_revision_09.png", "/front_end_revision_09_corner.png", "/front_end_revision_10.png",
        "/fx_thought_bubbles.png", "/gestures.bin", "/homer_attack.png", "/homer_attack_bart.png",
        "/homer_attack_head.png", "/homer_attack_legs.png", "/homer_attack_rage.png", "/homer_attack_torso.png",
        "/homer_carry.png", "/homer_combo2.png", "/homer_dance.png", "/homer_death.png", "/homer_electrocuted.png",
        "/homer_heads.png", "/homer_walk.png", "/hound.png", "/hud.png", "/image.bin", "/impact.png",
        "/intro_cutscene.png", "/intro_cutscene_2.png", "/intro_cutscene_3.png", "/intro_cutscene_4.png",
        "/intro_cutscene_5.png", "/intro_cutscene_6.png", "/intro_cutscene_7.png", "/intro_cutscene_8.png",
        "/intro_cutscene_9.png", "/items.png", "/kent_brockman_attack.png", "/kent_brockman_damage.png",
        "/kent_brockman_death.png", "/kent_brockman_idle.png", "/kent_brockman_walk.png", "/krustyball.png",
        "/krustyland.png", "/krusty_damage.png", "/krusty_death.png", "/krusty_idle.png",
        "/krusty_inflatablefist.png", "/krusty_spring_away.png", "/krusty_throw_pie.png", "/krusty_walk.png",
        "/layouts2.bin", "/level_select_bgstrip2.png", "/lisa_body.png", "/lisa_head.png", "/lisa_rope.png",
        "/lisa_sax.png", "/mall.png", "/mansion.png", "/map_01_01_mis.bin", "/map_01_01_mis_fg.bin",
        "/map_01_02_wiggum.bin", "/map_01_03_mis.bin", "/map_01_03_mis_fg.bin", "/map_01_04_quimby.bin",
        "/map_02_01_mis.bin", "/map_02_01_mis_fg.bin", "/map_02_02_svt.bin", "/map_02_03_mis.bin",
        "/map_02_03_mis_fg.bin", "/map_02_04_rmj.bin", "/map_03_01_mis.bin", "/map_03_02_bbman.bin",
        "/map_03_03_mis.bin", "/map_03_04_brockman.bin", "/map_04_01_mis.bin", "/map_04_01_mis_fg.bin",
        "/map_04_02_mel.bin", "/map_04_03_mis.bin", "/map_04_03_mis_fg.bin", "/map_04_04_krusty.bin",
        "/map_05_01_mis.bin", "/map_05_02_wolf.bin", "/map_05_03_mis.bin", "/map_05_04_texan.bin",
        "/map_06_01_mis.bin", "/map_06_02_smithers.bin", "/map_06_03_mis.bin", "/map_06_04_burns.bin",
        "/map_downtown_tileset_brushes.bin", "/map_test_bed.bin", "/marge_attack.png", "/master.png",
        "/master_menu.png", "/mayor_quimby_call_backup.png", "/mayor_quimby_damage.png", "/mayor_quimby_death.png",
        "/mayor_quimby_idle.png", "/mayor_quimby_limo.png", "/mayor_quimby_run.png",
        "/mayor_quimby_throw_grenade.png", "/mayor_qumby_boot.png", "/mine.png", "/mis_arms.png",
        "/mis_arms_charge.png", "/mis_arms_drone.png", "/mis_arms_flyingkick.png", "/mis_arms_heavy.png",
        "/mis_heads.png", "/mis_heads_02.png", "/mis_heads_03.png", "/mis_heads_04.png", "/mis_heads_05.png",
        "/mis_heads_06.png", "/mis_legs.png", "/mis_legs_charge.png", "/mis_legs_drone.png",
        "/mis_legs_flyingkick.png", "/mis_legs_heavy.png", "/mis_torso.png", "/mis_torso_drone.png",
        "/mis_torso_flyingkick.png", "/mis_torso_heavy.png", "/moregames_0.png", "/moregames_1.png",
        "/moregames_2.png", "/myers_jr_attack.png", "/myers_jr_damage.png", "/myers_jr_death.png",
        "/myers_jr_idle.png", "/myers_jr_walk.png", "/npc_carl.png", "/npc_flanders.png", "/npc_hibbert.png",
        "/npc_lenny.png", "/npc_millhouse.png", "/npc_moe.png", "/npc_ralph.png", "/npc_smithers.png",
        "/objects.png", "/objects_burns_mansion.png", "/objects_channel6.png", "/objects_downtown.png",
        "/objects_downtown_krustyland.png", "/objects_downtown_mall.png", "/objects_filing_cabinet.png",
        "/objects_krustyland.png", "/objects_krustyland_head.png", "/objects_mall.png", "/objects_mall_bin.png",
        "/objects_mall_signs.png", "/objects_mall_table.png", "/objects_mall_tree.png", "/objects_plinth.png",
        "/objects_republican_hq.png", "/objects_republican_hq_chandelier.png", "/objects_republican_hq_plaster.png",
        "/objects_road_cone.png", "/objects_studios_monitor.png", "/object_props.bin", "/outro_cutscene.png",
        "/pickups.png", "/pickups_crate.png", "/pointing_hand.png", "/rat.png", "/rat_hole.png",
        "/republican_hq.png", "/select_level_burns_mansion.png", "/sideshow_mel_attack.png",
        "/sideshow_mel_death.png", "/sideshow_mel_idle.png", "/sideshow_mel_whistle.png", "/smithers_attack.png",
        "/smithers_attack_bomb.png", "/smithers_bombfountain.png", "/smithers_charge.png", "/smithers_damage.png",
        "/smithers_idle.png", "/smoke_puff.png", "/spawn_door.png", "/spawn_door_background.png",
        "/spawn_door_mansion.png", "/spawn_door_rp_hq.png", "/spawn_door_studios.png", "/spawn_manhole.png",
        "/spider.png", "/strips_levels.bin", "/svt_attack.png", "/svt_damage.png", "/svt_death.png",
        "/svt_getup.png", "/svt_idle.png", "/svt_slide.png", "/svt_walk.png", "/texan_attack.png",
        "/texan_attack_fight.png", "/texan_damage.png", "/texan_death.png", "/texan_idle.png", "/texan_walk.png",
        "/ui.png", "/ui_background.png", "/ui_levelselect.png", "/weapons.bin", "/weapon_barrel.png",
        "/weapon_boomerang.png", "/weapon_bowlingball.png", "/weapon_buzz_cola_can.png", "/weapon_hammer.png",
        "/weapon_stick.png", "/wiggum_baton_attack.png", "/wiggum_damage.png", "/wiggum_death.png",
        "/wiggum_idle.png", "/wiggum_taser.png", "/wiggum_walk.png", "/wolfcastle_attack.png",
        "/wolfcastle_damage.png", "/wolfcastle_idle.png", "/zip_line.png", "/zip_line_chopper.png",
        "/0score_simp.png", "/0score_simp.rff", "/0small_black_simp.png", "/0small_simp.rff",
        "/0small_white_simp.png", "/00_menu.mid", "/01_downtown.mid", "/02_mall.mid", "/03_channel6.mid",
        "/04_krustyland.mid", "/05_gop_hq.mid", "/06_mansion.mid", "/98_intro.mid", "/99_boss.mid", "/hdr",
        "/moregames"
    };

    /**
     * 280 int values, all positive, starting at 119513 and ending with 333 and 154. The type must
     * be int rather than short because several entries, the first among them, are larger than
     * 32767. If code pairs these with another table by index, the two tables must keep the same
     * length and order when either one is edited.
     */
    int[] frameCounts = {
        119513, 852, 311, 695, 255, 1942, 649, 609, 1151, 813, 673, 928, 550, 2867, 3315, 1773, 3472, 2422,
        1756, 9623, 1233, 746, 1284, 4105, 1253, 186, 2684, 433, 5108, 1694, 2253, 2846, 7263, 6027, 2421,
        2646, 1009, 845, 850, 2905, 3384, 3458, 2227, 2754, 10997, 2284, 5010, 2989, 5242, 659, 4044, 646,
        485, 3272, 1808, 1276, 3206, 1583, 1617, 3221, 1090, 1576, 5026, 5042, 861, 2973, 1731, 286, 15948,
        882, 6800, 3222, 1801, 846, 1651, 2291, 332, 5134, 891, 815, 5640, 796, 738, 243, 1981, 2440, 4680,
        1070, 763, 286, 1656, 1723, 3364, 2280, 35981, 2327, 731, 416, 873, 255, 4142, 4668, 5479, 6015,
        1495, 4537, 6015, 1753, 5294, 4455, 1673, 4406, 4455, 1510, 5052, 1490, 4521, 1498, 4792, 6015, 1530,
        4911, 6015, 1506, 4867, 1510, 4857, 1506, 5026, 1588, 5254, 2148, 3903, 4071, 2997, 928, 333, 1938,
        773, 1884, 974, 1901, 1758, 419, 2113, 273, 3794, 217, 1595, 327, 652, 849, 683, 782, 869, 985, 824,
        3702, 1259, 848, 605, 1176, 2995, 660, 285, 606, 2561, 2047, 1360, 10634, 469, 3548, 853, 911, 1500,
        1794, 2127, 1667, 1479, 1928, 1246, 2965, 2051, 3109, 1188, 2701, 1038, 172, 656, 2214, 1852, 4315,
        1199, 641, 1872, 659, 1045, 3515, 1046, 423, 413, 871, 795, 5217, 3822, 717, 269, 691, 207, 5195,
        2120, 3876, 2705, 3375, 1643, 2534, 266, 2763, 2335, 1798, 2830, 2286, 1711, 170, 1686, 1055, 1084,
        596, 504, 2596, 3461, 940, 1347, 1467, 892, 1673, 1264, 6221, 2910, 1138, 2321, 958, 2007, 201, 806,
        10307, 662, 485, 811, 330, 733, 1962, 444, 2071, 1212, 1729, 1020, 1497, 1183, 1912, 2318, 4370, 695,
        619, 262, 132, 1464, 1998, 589, 4082, 3998, 4730, 6708, 8554, 6139, 4916, 4225, 10486, 333, 154
    };

    /**
     * Three short ids, one per position 0 to 2. They fall in descending order: 268, 266, 264.
     */
    short[] spriteIds = { 268, 266, 264 };
    /**
     * Same length as spriteIds, so position i is meant to be read alongside spriteIds[i].
     * Positions 1 and 2 hold that entry plus one (266 → 267, 264 → 265), while position 0 holds
     * one less (268 → 267).
     */
    short[] altSpriteIds = { 267, 267, 265 };

    /**
     * Ten ids. The first two are both 269, and 270 to 277 then follow one per position, so
     * position i holds 268 + i for every i from 1 to 9.
     */
    int[] idRange = {
         269, 269, 270, 271, 272, 273, 274, 275, 276, 277
    };

    /**
     * 209 short values between 1 and 263, listed in no sorted order. Because some values exceed
     * 209, the table is not a permutation of its own indices. The comma after the last value is
     * legal in a Java array initializer and adds no element.
     */
    short[] tileMap = {
         5, 22, 208, 207, 228, 249, 3, 1, 4, 2, 6, 8, 11, 7, 10, 9, 15,
         14, 12, 13, 27, 17, 16, 18, 19, 30, 20, 221, 69, 32, 33, 24, 136,
         39, 47, 49, 42, 43, 45, 46, 65, 53, 204, 55, 56, 60, 62, 58,
         59, 61, 63, 54, 251, 51, 57, 66, 80, 93, 140, 213, 172, 241,
         220, 234, 256, 261, 64, 151, 152, 153, 154, 155, 156, 67, 72,
         70, 73, 203, 78, 79, 81, 84, 82, 29, 83, 88, 92, 87, 91, 89, 90,
         210, 48, 135, 244, 38, 245, 50, 77, 74, 44, 40, 71, 243, 75, 41,
         76, 98, 96, 97, 134, 141, 138, 142, 137, 144, 139, 143, 211, 212,
         214, 99, 146, 157, 162, 247, 148, 163, 150, 161, 248, 159, 165,
         158, 147, 160, 164, 149, 169, 171, 170, 173, 174, 175, 176, 177,
         178, 179, 180, 181, 201, 205, 188, 145, 85, 186, 182, 196, 200,
         192, 183, 184, 185, 187, 189, 190, 191, 193, 194, 195, 197, 206,
         198, 26, 238, 199, 237, 239, 242, 240, 219, 217, 216, 215, 218,
         223, 222, 226, 225, 224, 227, 232, 231, 230, 233, 250, 235, 236,
         21, 252, 255, 254, 253, 258, 257, 260, 259, 263, 262,
    };

} // GameData
