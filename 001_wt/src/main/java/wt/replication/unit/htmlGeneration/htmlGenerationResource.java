/*
 * Holds the English texts of the replication pages. Each text is keyed by the string value of its
 * constant, not by the field name. htmlGenUtil.getMessage reads them through the name given in
 * @RBUUID, so that name and htmlGenUtil.RESOURCE must stay equal. Keys are mostly numbers, with
 * gaps, plus the named STANDARD_ and LINK_ keys. Several texts repeat under different keys, so
 * each key can be changed or translated on its own.
 */
package wt.replication.unit.htmlGeneration;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The labels and messages of the replication pages. {0} in a message is the value named beside it.
 */
@RBUUID("wt.replication.unit.htmlGeneration.htmlGenerationResource")
public class htmlGenerationResource extends WTListResourceBundle {

    /**
     * htmlGenUtil.getMessage supplies no arguments, so {0} here is filled only by a lookup that
     * passes one.
     */
    @RBEntry("{0} could not be initialized.")
    public static final String MESSAGE_2 = "2";

    /**
     * Same text as key "21"; they are separate entries, so editing one leaves the other unchanged.
     */
    @RBEntry("Send Unit")
    public static final String MESSAGE_3 = "3";

    /**
     * {0} takes the missing parameters as one value.
     */
    @RBEntry("Required parameters are missing: {0}")
    public static final String MESSAGE_4 = "4";

    @RBEntry("The request failed: {0}")
    public static final String MESSAGE_5 = "5";

    /**
     * Labels with a trailing colon ("9", "11", "17") are distinct keys from colon-free headings
     * such as "64", "65" and "14". The colon is part of the text, so a caller must not add its
     * own.
     */
    @RBEntry("Unit Number:")
    public static final String MESSAGE_9 = "9";

    @RBEntry("Site:")
    public static final String MESSAGE_10 = "10";

    @RBEntry("Unit Name:")
    public static final String MESSAGE_11 = "11";

    @RBEntry("Site")
    public static final String MESSAGE_13 = "13";

    @RBEntry("Team Template")
    public static final String MESSAGE_14 = "14";

    @RBEntry("Team Template:")
    public static final String MESSAGE_17 = "17";

    @RBEntry("Send Unit")
    public static final String MESSAGE_21 = "21";

    @RBEntry("Export Unit")
    public static final String MESSAGE_22 = "22";

    /**
     * "22" and "23" share a text, as do "24" and "25"; each pair still needs both keys.
     */
    @RBEntry("Export Unit")
    public static final String MESSAGE_23 = "23";

    @RBEntry("Import Unit")
    public static final String MESSAGE_24 = "24";

    @RBEntry("Import Unit")
    public static final String MESSAGE_25 = "25";

    @RBEntry("Receive Unit")
    public static final String MESSAGE_26 = "26";

    @RBEntry("Receive the unit now.")
    public static final String MESSAGE_27 = "27";

    @RBEntry("Parts of the Unit")
    public static final String MESSAGE_28 = "28";

    @RBEntry("Export Status")
    public static final String MESSAGE_33 = "33";

    @RBEntry("Export Status of the Unit")
    public static final String MESSAGE_34 = "34";

    /**
     * A generic failure text with no placeholder, unlike "5".
     */
    @RBEntry("The operation could not be completed.")
    public static final String MESSAGE_35 = "35";

    @RBEntry("Export:")
    public static final String MESSAGE_36 = "36";

    @RBEntry("Now")
    public static final String MESSAGE_37 = "37";

    @RBEntry("At the scheduled time")
    public static final String MESSAGE_38 = "38";

    @RBEntry("Start Date:")
    public static final String MESSAGE_39 = "39";

    @RBEntry("Start Time:")
    public static final String MESSAGE_40 = "40";

    @RBEntry("OK")
    public static final String MESSAGE_41 = "41";

    @RBEntry("Schedule the export of the unit.")
    public static final String MESSAGE_42 = "42";

    @RBEntry("The unit has not been exported.")
    public static final String MESSAGE_43 = "43";

    @RBEntry("The start date or time could not be read.")
    public static final String MESSAGE_44 = "44";

    @RBEntry("The export of the unit has been scheduled.")
    public static final String MESSAGE_45 = "45";

    @RBEntry("An export of the unit is already scheduled.")
    public static final String MESSAGE_46 = "46";

    /**
     * "51" and "56" both report a changed schedule and are separate keys.
     */
    @RBEntry("The scheduled operation has been rescheduled.")
    public static final String MESSAGE_51 = "51";

    @RBEntry("The scheduled operation could not be changed.")
    public static final String MESSAGE_52 = "52";

    @RBEntry("Only a scheduled operation can be deleted.")
    public static final String MESSAGE_55 = "55";

    @RBEntry("The scheduled operation has been changed.")
    public static final String MESSAGE_56 = "56";

    @RBEntry("The scheduled operation has already run.")
    public static final String MESSAGE_57 = "57";

    @RBEntry("The scheduled item no longer exists.")
    public static final String MESSAGE_58 = "58";

    /**
     * Differs from "3" and "21" ("Send Unit") by the word "the".
     */
    @RBEntry("Send the Unit")
    public static final String MESSAGE_59 = "59";

    @RBEntry("The sending of the unit has been scheduled.")
    public static final String MESSAGE_60 = "60";

    @RBEntry("The unit has not been sent.")
    public static final String MESSAGE_61 = "61";

    @RBEntry("Send Status")
    public static final String MESSAGE_62 = "62";

    @RBEntry("Send Status of the Unit")
    public static final String MESSAGE_63 = "63";

    @RBEntry("Number")
    public static final String MESSAGE_64 = "64";

    @RBEntry("Name")
    public static final String MESSAGE_65 = "65";

    @RBEntry("Version")
    public static final String MESSAGE_66 = "66";

    @RBEntry("State")
    public static final String MESSAGE_67 = "67";

    @RBEntry("Last Modified")
    public static final String MESSAGE_68 = "68";

    @RBEntry("Status:")
    public static final String MESSAGE_69 = "69";

    @RBEntry("The unit has no seed parts.")
    public static final String MESSAGE_70 = "70";

    @RBEntry("Receive:")
    public static final String MESSAGE_71 = "71";

    @RBEntry("A receipt of the unit is already scheduled.")
    public static final String MESSAGE_72 = "72";

    @RBEntry("The receipt of the unit has been scheduled.")
    public static final String MESSAGE_73 = "73";

    @RBEntry("Receive Status")
    public static final String MESSAGE_74 = "74";

    @RBEntry("Import Status")
    public static final String MESSAGE_75 = "75";

    @RBEntry("Import Status of the Unit")
    public static final String MESSAGE_76 = "76";

    @RBEntry("Receive Status of the Unit")
    public static final String MESSAGE_77 = "77";

    @RBEntry("Import:")
    public static final String MESSAGE_78 = "78";

    @RBEntry("An import of the unit is already scheduled.")
    public static final String MESSAGE_79 = "79";

    @RBEntry("The import of the unit has been scheduled.")
    public static final String MESSAGE_80 = "80";

    @RBEntry("The unit has not been imported.")
    public static final String MESSAGE_81 = "81";

    @RBEntry("The unit has not been received.")
    public static final String MESSAGE_82 = "82";

    /**
     * The leading space is part of the text and is kept when the text is joined to another string.
     */
    @RBEntry(" Schedule")
    public static final String MESSAGE_83 = "83";

    @RBEntry("Scheduled Start:")
    public static final String MESSAGE_84 = "84";

    @RBEntry("Started:")
    public static final String MESSAGE_85 = "85";

    @RBEntry("Finished:")
    public static final String MESSAGE_86 = "86";

    @RBEntry("Cancelled:")
    public static final String MESSAGE_87 = "87";

    /**
     * "88" and "89" are the yes and no pair.
     */
    @RBEntry("Yes")
    public static final String MESSAGE_88 = "88";

    @RBEntry("No")
    public static final String MESSAGE_89 = "89";

    @RBEntry("Part Structure")
    public static final String MESSAGE_90 = "90";

    @RBEntry("The export of the unit could not be scheduled.")
    public static final String MESSAGE_93 = "93";

    @RBEntry("The unit has already been received.")
    public static final String MESSAGE_94 = "94";

    @RBEntry("The unit has already been exported.")
    public static final String MESSAGE_95 = "95";

    @RBEntry("The unit has already been imported.")
    public static final String MESSAGE_96 = "96";

    @RBEntry("Change the scheduled export of the unit.")
    public static final String MESSAGE_97 = "97";

    @RBEntry("Change the Scheduled Sending")
    public static final String MESSAGE_98 = "98";

    @RBEntry("Change the scheduled import of the unit.")
    public static final String MESSAGE_100 = "100";

    @RBEntry("Transport:")
    public static final String MESSAGE_101 = "101";

    @RBEntry("Folder:")
    public static final String MESSAGE_102 = "102";

    @RBEntry("Files in a folder")
    public static final String MESSAGE_103 = "103";

    @RBEntry("Choose a team template for the unit at the target site.")
    public static final String MESSAGE_104 = "104";

    @RBEntry("Choose the site to send the unit to.")
    public static final String MESSAGE_105 = "105";

    @RBEntry("Next")
    public static final String MESSAGE_106 = "106";

    @RBEntry("Description:")
    public static final String MESSAGE_107 = "107";

    @RBEntry("Structure")
    public static final String MESSAGE_110 = "110";

    @RBEntry("Import rules (properties file):")
    public static final String MESSAGE_112 = "112";

    /**
     * Its text matches the test that WTUnitHelper.isUnitInPersonalCabinet makes.
     */
    @RBEntry("A unit in a personal cabinet is not replicated.")
    public static final String MESSAGE_113 = "113";

    /**
     * writeStandardColumns reads the five STANDARD_ keys by these exact values, in order: number,
     * name, creator, start, finish. Changing a value breaks that lookup.
     */
    @RBEntry("Number")
    public static final String STANDARD_NUMBER = "STANDARD_NUMBER";

    @RBEntry("Name")
    public static final String STANDARD_NAME = "STANDARD_NAME";

    /**
     * Heads the creator cell, which writeStandardData fills with &nbsp; when there is no creator.
     */
    @RBEntry("Created By")
    public static final String STANDARD_CREATOR = "STANDARD_CREATOR";

    /**
     * "Started" and "Finished" head the cells filled from the record's start and finish times.
     * They differ from "85" and "86", which carry colons.
     */
    @RBEntry("Started")
    public static final String STANDARD_START = "STANDARD_START";

    @RBEntry("Finished")
    public static final String STANDARD_FINISH = "STANDARD_FINISH";



    /**
     * writeLink(url, 3, enabled) builds the key "LINK_" + 3 to reach this entry. Any other
     * labelKey needs its own LINK_n entry.
     */
    @RBEntry("Delete")
    public static final String LINK_3 = "LINK_3";


}
