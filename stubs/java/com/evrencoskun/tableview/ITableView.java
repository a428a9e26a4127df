package com.evrencoskun.tableview;

/*
 * Stand-in for com.evrencoskun.tableview.ITableView (evrencoskun TableView library, which no
 * registry serves). View holders keep it as the table they belong to.
 */

public interface ITableView {
}
