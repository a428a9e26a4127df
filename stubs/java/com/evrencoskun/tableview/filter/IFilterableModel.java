package com.evrencoskun.tableview.filter;

/*
 * Stand-in for com.evrencoskun.tableview.filter.IFilterableModel (evrencoskun TableView library,
 * which no registry serves): a cell item gives the text a Filter matches against.
 */

public interface IFilterableModel {
    String getFilterableKeyword();
}
