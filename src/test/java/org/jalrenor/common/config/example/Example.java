package org.jalrenor.common.config.example;

import jakarta.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.DiffMerger;
import org.jalrenor.common.config.diff.DiffUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.common.config.validation.NotUnicode;

/**
 * Diffs two versions of a config, merges the diffs onto the old one and validates a name
 */
public class Example {

    @GenerateDiffFunction
    public static class Settings {
        private List<Entry> entries = new ArrayList<>();

        public List<Entry> getEntries() {
            return entries;
        }

        public void setEntries(List<Entry> entries) {
            this.entries = entries;
        }
    }

    @GenerateDiffFunction
    public static class Entry {
        @DiffKey
        @NotUnicode
        private String name;
        private String url;

        public Entry() {
        }

        Entry(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return name + "=" + url;
        }
    }

    public static void main(String[] args) {
        Settings oldSettings = new Settings();
        oldSettings.getEntries().addAll(List.of(new Entry("central", "http://old"), new Entry("legacy", "http://legacy")));
        Settings newSettings = new Settings();
        newSettings.getEntries().addAll(List.of(new Entry("central", "http://new"), new Entry("local", "file:/repo")));

        DiffFunctions diffFunctions = new DiffFunctions();
        diffFunctions.register(Entry.class, (lhs, rhs) -> new DiffBuilder<>(lhs, rhs, ToStringStyle.DEFAULT_STYLE)
                .append("url", lhs.getUrl(), rhs.getUrl())
                .build());
        DiffResult<?> entries = DiffUtils.diffCollection(diffFunctions, Entry.class, Entry::getName,
                oldSettings.getEntries(), newSettings.getEntries());
        DiffResult<?> changes = DiffUtils.appendDiffResult(
                new DiffBuilder<>(oldSettings, newSettings, ToStringStyle.DEFAULT_STYLE), "entries", entries).build();

        List<DataDiff<?>> dataDiffs = DiffMerger.diffToDataDiff(changes.getDiffs());
        dataDiffs.forEach(diff -> System.out.println(diff.getFieldName() + ": " + diff.getOldValue() + " -> " + diff.getNewValue()));
        System.out.println("Merged: " + DiffMerger.mergeDiffs(oldSettings, dataDiffs).getEntries());

        Entry bad = new Entry("bad\u0007name", "http://bad");
        Validation.buildDefaultValidatorFactory().getValidator().validate(bad)
                .forEach(violation -> System.out.println("Invalid " + violation.getPropertyPath() + ": " + violation.getMessage()));
    }
}
