package com.veldevel.ocp.obsdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query result as text: column labels and rows of values (null stays null).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Table {

    @Builder.Default
    private List<String> columns = new ArrayList<>();

    @Builder.Default
    private List<List<String>> rows = new ArrayList<>();
}
