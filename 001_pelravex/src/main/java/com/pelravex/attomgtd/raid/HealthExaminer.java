package com.pelravex.attomgtd.raid;

import com.pelravex.attomgtd.health.ScsiHealthComparator;
import com.pelravex.attomgtd.health.SmartHealthComparator;
import com.pelravex.attomgtd.logging.HexDump;
import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.text.Format;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * A static utility class that turns pairs of health samples into comma-separated, human readable
 * change summaries.
 */
public class HealthExaminer
{
   private static final ScsiHealthComparator SCSI_COMPARATOR = ScsiHealthComparator.getInstance();
   private static final SmartHealthComparator SMART_COMPARATOR = SmartHealthComparator.getInstance();
   /**
    * Uses the default locale's grouping, so 1234 may print as "1,234".
    */
   private static final Format NUM_FORMAT = NumberFormat.getInstance();

   private HealthExaminer()
   {
   }

   /**
    * Holder for SCSI Health information descriptions and the methods to compare
    * them for differences and format the resulting difference strings.
    */
   @Deprecated
   private static enum ScsiHealthInfo
   {
      INFO_EXCEPTIONS("Information Exceptions")
      {
         @Override
         public void compare(StringBuilder toAppendTo, ScsiHealthData oldData, ScsiHealthData newData)
         {
            // Each constant asks the comparator separately and reports only the counter it owns.
            // Nothing is appended when there is no result or when this counter is unchanged.
            ScsiHealthChanges shc = SCSI_COMPARATOR.differences(oldData, newData);
            if (shc == null)
            {
               return;
            }

            Set<ScsiHealthChanges.Flags> flags = shc.getChanges();
            if (flags.contains(ScsiHealthChanges.Flags.INFO_EX_DECREASE) || flags.contains(
               ScsiHealthChanges.Flags.INFO_EX_INCREASE))
            {
               appendDifferences(toAppendTo,
                  description,
                  NUM_FORMAT.format(oldData.getInfoExceptions()),
                  NUM_FORMAT.format(newData.getInfoExceptions()));
            }
         }
      },
      MEDIUM_DEFECTS("Medium Defects")
      {
         @Override
         public void compare(StringBuilder toAppendTo, ScsiHealthData oldData, ScsiHealthData newData)
         {
            ScsiHealthChanges shc = SCSI_COMPARATOR.differences(oldData, newData);
            if (shc == null)
            {
               return;
            }

            Set<ScsiHealthChanges.Flags> flags = shc.getChanges();
            if (flags.contains(ScsiHealthChanges.Flags.MEDIUM_DEFECT_DECREASE) || flags.contains(
               ScsiHealthChanges.Flags.MEDIUM_DEFECT_INCREASE))
            {
               appendDifferences(toAppendTo,
                  description,
                  NUM_FORMAT.format(oldData.getMediumDefects()),
                  NUM_FORMAT.format(newData.getMediumDefects()));
            }
         }
      };

      protected final String description;

      /**
       * CTOR to associate the human readable description with the given enum value.
       *
       * @param description The human readable description for this field.
       */
      private ScsiHealthInfo(String description)
      {
         this.description = description;
      }

      /**
       * Method to be implemented on a per-attribute basis that knows how to compare the given data fields and append a
       * human readable diff string to the given StringBuilder.
       *
       * @param toAppendTo The StringBuilder to append the differences to.
       * @param oldData    The Old data published for comparison.
       * @param newData    The New data published for comparison.
       */
      public abstract void compare(StringBuilder toAppendTo, ScsiHealthData oldData, ScsiHealthData newData);

   }

   private static enum SmartHealthInfo
   {
      STATUS("S.M.A.R.T. Status")
      {
         @Override
         public void compare(StringBuilder toAppendTo, SmartData oldData, SmartData newData)
         {
            // newData is never null here because getSmartDifferences rejects it before any compare
            // runs.
            if (oldData == null)
            {
               if (newData.getSmartStatus())
               {
                  append(toAppendTo, description + ": (OK)");
               }
               else
               {
                  append(toAppendTo, description + ": Threshold(s) Exceeded");
               }
            }
            else
            {
               boolean oldStatus = oldData.getSmartStatus();
               boolean newStatus = newData.getSmartStatus();
               // Only transitions are reported. A status that was OK and stays OK adds nothing,
               // and so does one that failed before and still fails.
               if (oldStatus && newStatus)
               {
                  return;
               }
               else if (oldStatus && !newStatus)
               {
                  append(toAppendTo, description + ": (OK) -> Threshold(s) Exceeded");
               }
               else if (!oldStatus && newStatus)
               {
                  append(toAppendTo, description + ": Threshold(s) Exceeded -> (OK)");
               }
            }
         }
      },
      SMART_ATTRBIBUTES("S.M.A.R.T. Attribute(s)")
      {
         @Override
         public void compare(StringBuilder toAppendTo, SmartData oldData, SmartData newData)
         {
            if (oldData == null)
            {
               // Without previous data, display all information associated
               // with the current S.M.A.R.T. Raw, Value, Threshold and Worst
               // values of every Attribute found on the device.
               EnumSet<SmartChanges.Flags> flags = EnumSet.of(SmartChanges.Flags.RAW_CHANGE,
                  SmartChanges.Flags.THRESHOLD_INCREASE, SmartChanges.Flags.VALUE_INCREASE, SmartChanges.Flags.WORST_INCREASE);

               for (SmartAttribute sa : newData.getSmartAttrs().values())
               {
                  append(toAppendTo, sa.getName() + "(");
                  // A separate buffer keeps the first field inside the parentheses from getting a
                  // leading ", ". For example: "Name(Raw[null -> 0x..], Threshold[null -> 10],
                  // ...)".
                  StringBuilder temp = new StringBuilder(1024);
                  for (SmartChanges.Flags flag : flags)
                  {
                     append(temp, getChangeString(flag, null, sa));
                  }
                  // This appends directly rather than through append(), so no separator is placed
                  // before the closing parenthesis.
                  toAppendTo.append(temp.toString()).append(")");
               }
            }
            else
            {
               // A null result means the comparator found no differences, so nothing is appended.
               SmartChanges sc = SMART_COMPARATOR.differences(oldData, newData);
               if (sc == null)
               {
                  return;
               }

               Set<Integer> changedIds = sc.getChangedIDs();
               for (Integer i : changedIds)
               {
                  SmartAttribute oldAttr = oldData == null ? null : oldData.getSmartAttrs().get(i);
                  SmartAttribute newAttr = newData == null ? null : newData.getSmartAttrs().get(i);

                  // An ID reported as changed but missing from the new attribute map adds nothing
                  // to the output.
                  if (newAttr == null)
                  {
                     continue;
                  }

                  append(toAppendTo, newAttr.getName() + "(" + getChangeString(sc, oldAttr, newAttr) +
                     ")");
               }
            }
         }
      };

      protected final String description;

      /**
       * CTOR to associate the human readable description with the given enum value.
       *
       * @param description The human readable description for this field.
       */
      private SmartHealthInfo(String description)
      {
         this.description = description;
      }

      /**
       * Method to be implemented on a per-attribute basis that knows how to compare the given S.M.A.R.T. data structures and
       * append a human readable diff string to the given StringBuilder.
       *
       * @param toAppendTo The StringBuilder to append the differences to.
       * @param oldData    The Old data published for comparison.  If null, the comparison should mark all
       *                   SmartChanges Flags as changed and describe all known data from the S.M.A.R.T. data.
       * @param newData    The New data published for comparison.
       */
      public abstract void compare(StringBuilder toAppendTo, SmartData oldData, SmartData newData);
   }

   /**
    * Compare the two given ScsiHealthData data structures to find the differences between them and return these
    * differences as a human readable String.
    *
    * @param oldData The old state of the health data to be compared.
    * @param newData The new state of the health data to be compared.
    * @return A human readable String describing the differences between the two data structures.
    * @throws IllegalArgumentException If oldData or newData is NULL.
    */
   @Deprecated
   public static String getScsiDifferences(ScsiHealthData oldData, ScsiHealthData newData)
   {
      // Unlike the S.M.A.R.T. variant, both samples are required here, because the SCSI
      // comparisons have no baseline-free mode.
      if (oldData == null || newData == null)
      {
         throw new IllegalArgumentException("The ScsiHealthData structure cannot be null");
      }

      StringBuilder sb = new StringBuilder(512);

      // The constant declaration order sets the order of the entries in the result. An empty
      // string means no tracked counter changed.
      for (ScsiHealthInfo shi : ScsiHealthInfo.values())
      {
         shi.compare(sb, oldData, newData);
      }

      return sb.toString();
   }

   /**
    * Compare the two given SmartData data structures to find the differences between them and return these
    * differences as a human readable String.  If the oldData is NULL, a similar result will be returned but it will
    * give information for all Attributes detected on the newData parameter.
    *
    * @param oldData The old state of the health data to be compared.
    * @param newData The new state of the health data to be compared.
    * @return A human readable String describing the differences between the two data structures.
    * @throws IllegalArgumentException If newData is NULL.
    */
   public static String getSmartDifferences(SmartData oldData, SmartData newData)
   {
      if (newData == null)
      {
         throw new IllegalArgumentException("The SmartData structure cannot be null");
      }

      StringBuilder sb = new StringBuilder(512);

      // STATUS runs before the attributes, so the status entry, when present, comes first.
      for (SmartHealthInfo shi : SmartHealthInfo.values())
      {
         shi.compare(sb, oldData, newData);
      }

      return sb.toString();
   }

   /**
    * Picks the log level for a S.M.A.R.T. report and uses the same null rules as
    * getSmartDifferences. newData is required and oldData may be null.
    */
   public static Level getLevel(SmartData oldData, SmartData newData)
   {
      if (newData == null)
      {
         throw new IllegalArgumentException("The SmartData structure cannot be null");
      }
      // A first sample with no baseline always logs at WARNING, whatever the status is.
      if (oldData == null)
      {
         return Level.WARNING;
      }
      // This is true exactly when the old and new status differ, so a flip in either direction
      // warns. A status that fails in both samples drops to INFO.
      if ((!oldData.getSmartStatus() && newData.getSmartStatus()) ||
         (oldData.getSmartStatus() && !newData.getSmartStatus()))
      {
         return Level.WARNING;
      }

      return Level.INFO;
   }

   /**
    * Convenience method that uses the RaidExaminer.DIFF_FORMAT to assemble the given arguments into
    * a human readable string and append them to the given buffer.
    *
    * @param buffer    The StringBuilder to append the input to.
    * @param attribute The disk attribute.
    * @param oldValue  The old value of the attribute.
    * @param newValue  The new value of the attribute.
    */
   private static void appendDifferences(StringBuilder buffer, Object attribute, Object oldValue, Object newValue)
   {
      Object[] args = {attribute, oldValue, newValue};
      // The arguments are passed as attribute, old value, new value, in the order DIFF_FORMAT
      // expects.
      append(buffer, RaidExaminer.DIFF_FORMAT.format(args));
   }

   /**
    * Convenience method to append a String to a StringBuilder with less effort.
    *
    * @param buffer The StringBuilder to append the input to.
    * @param s      The String to be appended to the given StringBuilder.
    */
   private final static void append(StringBuilder buffer, String s)
   {
      // The separator goes only between entries, so the first entry in an empty buffer never gets
      // a leading ", ". Each fresh StringBuilder therefore starts its own comma-separated list.
      if (buffer.length() != 0)
      {
         buffer.append(", ");
      }
      buffer.append(s);
   }

   /**
    * Builds a human readable description of all changes recorded for the given attribute.
    *
    * @param sc      The SmartChanges structure associated with the differences.
    * @param oldAttr The Old SmartAttribute for which comparison is taking place.
    * @param newAttr The New SmartAttribute for which comparison is taking place.
    * @return The human readable description of the differences detected between the attributes.
    */
   private static String getChangeString(SmartChanges sc, SmartAttribute oldAttr, SmartAttribute newAttr)
   {
      StringBuilder sb = new StringBuilder(1024);

      // Only the flags recorded for this attribute's ID are described, so unchanged fields are
      // left out.
      for (SmartChanges.Flags flag : sc.getChanges(newAttr.getID()))
      {
         append(sb, getChangeString(flag, oldAttr, newAttr));
      }

      return sb.toString();
   }

   /**
    * Builds a human readable description of a single type of change between the given attributes.
    *
    * @param flag    The type of change that needs to be represented in human readable form.
    * @param oldAttr The Old SmartAttribute for which comparison is taking place.
    * @param newAttr The New SmartAttribute for which comparison is taking place.
    * @return The human readable description of the differences detected between the attributes.
    */
   private static String getChangeString(SmartChanges.Flags flag, SmartAttribute oldAttr, SmartAttribute newAttr)
   {
      StringBuilder sb = new StringBuilder(512);
      switch (flag)
      {
         case RAW_CHANGE:
         {
            append(sb, SmartChanges.Flags.RAW_CHANGE.getFieldName() + "[" +
               (oldAttr == null ? null : formatRawData(oldAttr.getRawValue())) + " -> " +
               formatRawData(newAttr.getRawValue()) + "]");
            break;
         }
         // Increase and decrease share one branch and one label, the INCREASE field name. The
         // direction shows only through the "old -> new" values.
         case THRESHOLD_INCREASE:
         case THRESHOLD_DECREASE:
         {
            append(sb, SmartChanges.Flags.THRESHOLD_INCREASE.getFieldName() + "[" +
               (oldAttr == null ? null : oldAttr.getThreshold()) + " -> " +
               newAttr.getThreshold() + "]");
            break;
         }
         case VALUE_INCREASE:
         case VALUE_DECREASE:
         {
            append(sb, SmartChanges.Flags.VALUE_INCREASE.getFieldName() + "[" +
               (oldAttr == null ? null : oldAttr.getCurrentValue()) + " -> " +
               newAttr.getCurrentValue() + "]");
            break;
         }
         case WORST_INCREASE:
         case WORST_DECREASE:
         {
            append(sb, SmartChanges.Flags.WORST_INCREASE.getFieldName() + "[" +
               (oldAttr == null ? null : oldAttr.getWorstValue()) + " -> " +
               newAttr.getWorstValue() + "]");
            break;
         }
         // A flag outside the four handled pairs yields a readable message rather than an
         // exception.
         default:
         {
            append(sb, "Unsupported S.M.A.R.T. change flag: " + flag);
            break;
         }
      }
      return sb.toString();
   }

   /**
    * Writes "0x" followed by each byte in array order with no separators. An empty array gives
    * just "0x".
    */
   private static String formatRawData(byte[] data)
   {
      StringBuilder sb = new StringBuilder(20);
      sb.append("0x");
      for (byte b : data)
      {
         sb.append(HexDump.toHexString(b));
      }
      return sb.toString();
   }
}
