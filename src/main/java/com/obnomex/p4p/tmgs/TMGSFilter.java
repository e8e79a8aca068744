/*
 * Holds a search filter: an option, a content type, a start and end date together with the dates
 * they began at, a map of selected item ids, and further flags and ids. It is Parcelable so it can
 * travel in fragment arguments. FilterBuilder edits a deep copy, clamping offset-driven dates, and
 * hands that copy back from build. equals and hashCode cover only option, content type, the two
 * current dates and the selection map.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ContentItem;

import util.date.helper.DateHelper;
import util.enums.helper.EnumValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class TMGSFilter implements Parcelable {
	
	protected int selectedOption;
	protected int selectedContentType;
	
	protected Date startDate, originalStartDate;
	protected Date endDate, originalEndDate;
	
	// selection map keyed by item id
	protected SparseBooleanArray selectedItems;
	
	protected boolean headersOnly, selectAll;
	protected ArrayList<Integer> selectedIds;
	
	/**
	 * Defaults to option 1 and content type 1 with start and end both set to now; the original
	 * dates share those Date objects, so isModified starts false.
	 */
	protected TMGSFilter() {
		super();
		
		selectedOption = 1;
		selectedContentType = 1;

		Objects.requireNonNull(App.getInstance());
		startDate = new Date();

		Objects.requireNonNull(App.getInstance());
		endDate = new Date();
		
		originalStartDate = startDate;
		originalEndDate = endDate;
		
		selectedItems = new SparseBooleanArray();
		
		headersOnly = false;
		selectAll = false;
		
		selectedIds = new ArrayList<>();
	}
	
	/**
	 * Copies each Date, clones the selection map and copies the id list, so a builder editing this
	 * copy leaves the source filter untouched, along with the equals check against it on dismiss.
	 */
	protected TMGSFilter(TMGSFilter other) {
		selectedOption = other.selectedOption;
		selectedContentType = other.selectedContentType;
		
		startDate = new Date(other.startDate.getTime());
		originalStartDate = new Date(other.originalStartDate.getTime());
		
		endDate = new Date(other.endDate.getTime());
		originalEndDate = new Date(other.originalEndDate.getTime());
		
		selectedItems = other.selectedItems.clone();
		
		headersOnly = other.headersOnly;
		selectAll = other.selectAll;
		selectedIds = new ArrayList<>(other.selectedIds);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later field.
	 */
	protected TMGSFilter(Parcel source) {
		selectedOption = EnumValues.selectedOptionValues()[source.readInt()];
		selectedContentType = EnumValues.selectedContentTypeValues()[source.readInt()];
		
		startDate = new Date(source.readLong());
		originalStartDate = new Date(source.readLong());
		
		endDate = new Date(source.readLong());
		originalEndDate = new Date(source.readLong());
		
		selectedItems = source.readSparseBooleanArray();
		
		headersOnly = (Boolean)source.readValue( getClass().getClassLoader() );
		selectAll = (Boolean)source.readValue( getClass().getClassLoader() );
		
		selectedIds = (ArrayList<Integer>)source.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt( EnumValues.ordinal(selectedOption) );
		dest.writeInt( EnumValues.ordinal(selectedContentType) );
		
		dest.writeLong( startDate.getTime() );
		dest.writeLong( originalStartDate.getTime() );
		dest.writeLong( endDate.getTime() );
		dest.writeLong( originalEndDate.getTime() );
		
		dest.writeSparseBooleanArray(selectedItems);
		
		dest.writeValue(headersOnly);
		dest.writeValue(selectAll);
		
		dest.writeSerializable(selectedIds);
	}

	public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>() {
		@Override
		public TMGSFilter createFromParcel(Parcel source) { return new TMGSFilter(source); }

		@Override
		public TMGSFilter[] newArray(int size) { return new TMGSFilter[size]; }
	};
	
	/**
	 * Only the dates count: moving the start a week past its original makes this true, while a
	 * changed option or selection does not.
	 */
	public boolean isModified() {
		return !startDate.equals(originalStartDate) || !endDate.equals(originalEndDate);
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;
		
		TMGSFilter filter = (TMGSFilter)other;
		// Original dates, headersOnly, selectAll and selectedIds are left out, so filters that
		// differ only there compare equal.
		return
			selectedOption  == filter.selectedOption &&
			selectedContentType == filter.selectedContentType &&
			startDate.equals(filter.startDate) &&
			endDate.equals(filter.endDate) &&
			selectedItems.equals(filter.selectedItems);
	}
	
	@Override
	public int hashCode() {
		return EnumValues.ordinal(selectedOption) ^ EnumValues.ordinal(selectedContentType) ^ startDate.hashCode() ^ endDate.hashCode() ^
					selectedItems.hashCode();
	}

	public static class FilterBuilder {
		
		protected Calendar calendar;
		protected TMGSFilter workingFilter;
		protected TMGSFilter originalFilter;
		
		protected boolean optionTwoSet, optionThreeSet;
		
		/**
		 * Keeps the caller's filter as originalFilter and edits a deep copy; the shared calendar
		 * is normalized once here for the Ymd setters.
		 */
		public FilterBuilder(TMGSFilter originalFilter) {
			super();
			
			this.originalFilter = originalFilter;
			workingFilter = new TMGSFilter(originalFilter);
			
			calendar = Calendar.getInstance();
			DateHelper.normalizeCalendar(calendar);
		}
		
		public TMGSFilter build() {
			// An option still at 1 is upgraded on build, to 3 when optionThreeSet is set, else to
			// 2 when optionTwoSet is set, so 3 wins if both are set. The working filter itself is
			// returned, not a copy, so later builder calls change the built result too.
			if (workingFilter.selectedOption == 1) {
				if (optionThreeSet) {
					workingFilter.selectedOption = 3;
				} else if (optionTwoSet) {
					workingFilter.selectedOption = 2;
				}
			}
			
			return workingFilter;
		}
		
		// moves the start date to the end date minus the offset, never before the current start date
		public FilterBuilder setStartOffset(DateOffset dateOffset) {
			if (dateOffset == null) return this;
			
			Date resultDate = workingFilter.endDate;
			Date currentStartDate = workingFilter.startDate;
			Date currentEndDate = workingFilter.endDate;

			// Example: with start 10 days before end, a 3-day offset gives 3 days before end,
			// which is after start, so start moves there; a 2-week offset lands before start, is
			// clamped to start, and start stays. The offset's own calendar is used and left at the
			// result.
			switch (EnumValues.ordinal(dateOffset.unit)) {
				case 0:
					dateOffset.calendar.setTime(currentEndDate);
					dateOffset.calendar.add(Calendar.DAY_OF_YEAR, -dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 1:
					dateOffset.calendar.setTime(currentEndDate);
					dateOffset.calendar.add(Calendar.WEEK_OF_YEAR, -dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 2:
					dateOffset.calendar.setTime(currentEndDate);
					dateOffset.calendar.add(Calendar.MONTH, -dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 3:
					dateOffset.calendar.setTime(currentEndDate);
					dateOffset.calendar.add(Calendar.YEAR, -dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
			}
			
			if (resultDate.before(currentStartDate)) {
				resultDate = currentStartDate;
			}
			
			if (resultDate.after(workingFilter.startDate)) {
				workingFilter.startDate = DateHelper.normalizeDate(resultDate);
			}

			return this;
		}
		
		// moves the end date to the start date plus the offset, never after the current end date
		public FilterBuilder setEndOffset(DateOffset dateOffset) {
			if (dateOffset == null) return this;
			
			Date resultDate = workingFilter.startDate;
			Date currentStartDate = workingFilter.startDate;
			Date currentEndDate = workingFilter.endDate;

			// Mirrors setStartOffset: with start 10 days before end, a 3-day offset moves end to 7
			// days earlier than before, while a 2-week offset passes end, is clamped, and end
			// stays.
			switch (EnumValues.ordinal(dateOffset.unit)) {
				case 0:
					dateOffset.calendar.setTime(currentStartDate);
					dateOffset.calendar.add(Calendar.DAY_OF_YEAR, dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 1:
					dateOffset.calendar.setTime(currentStartDate);
					dateOffset.calendar.add(Calendar.WEEK_OF_YEAR, dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 2:
					dateOffset.calendar.setTime(currentStartDate);
					dateOffset.calendar.add(Calendar.MONTH, dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
				case 3:
					dateOffset.calendar.setTime(currentStartDate);
					dateOffset.calendar.add(Calendar.YEAR, dateOffset.amount);
					resultDate = dateOffset.calendar.getTime();
					break;
			}
			
			if (resultDate.after(currentEndDate)) {
				resultDate = currentEndDate;
			}
			
			if (resultDate.before(workingFilter.endDate)) {
				workingFilter.endDate = DateHelper.normalizeDate(resultDate);
			}

			return this;
		}
		
		public FilterBuilder setStartDateYmd(int year, int month, int day) {
			// Month is Calendar's zero-based month; fields not set here keep what the shared
			// builder calendar already holds.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			return setStartDate( calendar.getTime() );
		}
		
		public FilterBuilder setStartDate(Date date) {
			
			// Unlike the offset setters, this sets the date directly, with no clamping against the
			// end date.
			workingFilter.startDate = DateHelper.normalizeDate(date);
			return this;
		}
		
		public FilterBuilder setEndDateYmd(int year, int month, int day) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			return setEndDate( calendar.getTime() );
		}
		
		public FilterBuilder setEndDate(Date date) {
			
			// Set directly, with no check against the start date.
			workingFilter.endDate = DateHelper.normalizeDate(date);
			return this;
		}
		
		public FilterBuilder setItemSelected(ContentItem e, boolean isSelected) {
			// Deselecting removes the key instead of storing false, so the map holds the same keys
			// as if the item had never been selected.
			if (isSelected) {
				workingFilter.selectedItems.put(e.getId(), isSelected);
			} else {
				workingFilter.selectedItems.delete(e.getId());
			}
			return this;
		}
	}
}
